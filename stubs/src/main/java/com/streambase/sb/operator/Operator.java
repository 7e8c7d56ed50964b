// Stand-in for the engine's Java operator base class: ports, schemas, typecheck and tuple output,
// with host hooks through which the typecheck (or a test playing the host) drives it.
package com.streambase.sb.operator;

import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.expr.OperatorConfigurationAccessor;
import com.streambase.sb.expr.TypecheckEnv;

import java.util.Arrays;

public abstract class Operator {

    /** Receives the tuples that an operator sends on its output ports. */
    public interface OutputHandler {
        void output(int port, Tuple tuple) throws StreamBaseException;
    }

    /** The engine that created the operator. */
    public final class RuntimeEnvironment {
        public Object xxgetInternalServerInstance() {
            return env.getServerInstance();
        }
    }

    private String displayName = getClass().getName();
    private String shortDisplayName = getClass().getSimpleName();
    private Schema[] inputSchemas = new Schema[0];
    private Schema[] outputSchemas = new Schema[0];
    private TypecheckEnv env;
    private OutputHandler handler;

    public abstract void typecheck() throws TypecheckException;

    public abstract void processTuple(int inputPort, Tuple tuple) throws StreamBaseException;

    public void setPortHints(int inputPorts, int outputPorts) {
        inputSchemas = new Schema[inputPorts];
        outputSchemas = new Schema[outputPorts];
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    public void setShortDisplayName(String name) {
        shortDisplayName = name;
    }

    public void requireInputPortCount(int count) throws TypecheckException {
        if (inputSchemas.length != count) {
            throw new TypecheckException(shortDisplayName + " (" + displayName + ") requires " + count
                + " input port(s), has " + inputSchemas.length);
        }
    }

    public Schema getInputSchema(int port) throws TypecheckException {
        return inputSchemas[port];
    }

    public void setOutputSchema(int port, Schema schema) throws TypecheckException {
        if (port >= outputSchemas.length) {
            outputSchemas = Arrays.copyOf(outputSchemas, port + 1);
        }
        outputSchemas[port] = schema;
    }

    public void sendOutput(int port, Tuple tuple) throws StreamBaseException {
        handler.output(port, tuple);
    }

    public RuntimeEnvironment getRuntimeEnvironment() {
        return new RuntimeEnvironment();
    }

    public OperatorConfigurationAccessor getOperatorConfigurationAccessor() {
        return env.getOperatorConfigurationAccessor();
    }

    // host side: the typecheck environment of the engine that creates the operator
    public final void setTypecheckEnv(TypecheckEnv env) {
        this.env = env;
    }

    // host side: the schemas of the streams on the input ports, in port order
    public final void setInputSchemas(Schema[] schemas) {
        inputSchemas = schemas.clone();
    }

    // host side: the schemas set by typecheck(), one per output port (hinted ports not set stay null)
    public final Schema[] getOutputSchemas() {
        return outputSchemas.clone();
    }

    // host side: where sendOutput delivers tuples
    public final void setOutputHandler(OutputHandler handler) {
        this.handler = handler;
    }
}
