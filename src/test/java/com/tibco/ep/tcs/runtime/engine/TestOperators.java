/*
 * Gives the engine tests operators and adapters whose behaviour is small and fixed. All of their
 * checks and schema changes happen in typecheck, while processTuple passes the tuple on unchanged
 * or does nothing. Doubler's field must name an int input field, and ConfiguredSource's
 * adapterType chooses which adapter configuration it rewrites and reads back. DoublerProducer lets
 * the Java operator producer do its usual work and then sets the block's Java class name to
 * Doubler's. The only shared state is the static list ConfiguredSource.SEEN, which grows in the
 * order the typechecks run, across all instances.
 */
package com.tibco.ep.tcs.runtime.engine;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.streambase.sb.adapter.InputAdapter;
import com.streambase.sb.adapter.OutputAdapter;
import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.parameters.JavaParamsIr;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.TypecheckException;
import com.tibco.ep.tcs.runtime.adapterhelpers.AdapterConfig;
import com.tibco.ep.tcs.runtime.adapterhelpers.AdapterConfigManager;
import com.tibco.ep.tcs.runtime.adapterhelpers.AdapterConfigSection;
import com.tibco.ep.tcs.runtime.block.builtin.JavaOperatorProducer;
import com.typesafe.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

/** Operators, adapters and an operator producer that stand for user code in the operator and engine tests. */
public class TestOperators {

    /** Adds the int field "{field}2" to its input, for the int field named by its parameter "field". */
    public static class Doubler extends Operator {
        private String field;

        public Doubler() {
            setPortHints(1, 1);
        }

        public void setField(String field) {
            this.field = field;
        }

        public String getField() {
            return field;
        }

        @Override
        public void typecheck() throws TypecheckException {
            requireInputPortCount(1);
            Schema in = getInputSchema(0);
            try {
                // An unknown name makes getField throw TupleException, which becomes "no field
                // ..." below. A known field that is not an int fails with "... is not an int"
                // instead.
                if (in.getField(field).getDataType() != DataType.INT) {
                    throw new TypecheckException(field + " is not an int");
                }
            } catch (TupleException e) {
                throw new TypecheckException("no field " + field, e);
            }
            // Copies the input fields and appends one more, so an input (n int) with field "n"
            // gives the output (n int, n2 int).
            List<Schema.Field> out = new ArrayList<>(Arrays.asList(in.getFields()));
            out.add(Schema.createField(DataType.INT, field + "2"));
            setOutputSchema(0, new Schema(null, out));
        }

        @Override
        public void processTuple(int port, Tuple tuple) throws StreamBaseException {
            // Only the output schema gains the new field; each input tuple goes on to port 0
            // unchanged, and nothing here sets a value for the added field.
            sendOutput(0, tuple);
        }
    }

    /** An input adapter with one output port of schema (n int). */
    public static class Source extends InputAdapter {
        @Override
        public void typecheck() throws TypecheckException {
            requireInputPortCount(0);
            setOutputSchema(0, new Schema(null, Schema.createField(DataType.INT, "n")));
        }

        /**
         * Nothing in this class calls sendOutput, so this source emits no tuples.
         */
        @Override
        public void processTuple(int port, Tuple tuple) {
        }
    }

    /** An output adapter that takes one input. */
    public static class Sink extends OutputAdapter {
        @Override
        public void typecheck() throws TypecheckException {
            // No output schema is set, so the sink has no output port to describe.
            requireInputPortCount(1);
        }

        @Override
        public void processTuple(int port, Tuple tuple) {
        }
    }

    /**
     * A source that, at each typecheck, reads the adapter configuration of its "adapterType" and puts one with a
     * section "main" (k = v) back; it records "sections before, properties after, blocks of that type after".
     */
    public static class ConfiguredSource extends Source {
        /**
         * Shared by every instance and never cleared in this class, so entries from earlier
         * typechecks are still there when the next one appends.
         */
        public static final List<String> SEEN = new ArrayList<>();
        private String adapterType;

        public void setAdapterType(String adapterType) {
            this.adapterType = adapterType;
        }

        public String getAdapterType() {
            return adapterType;
        }

        @Override
        public void typecheck() throws TypecheckException {
            // Sets the (n int) output schema before any configuration work, so the schema is in
            // place even when a later step throws.
            super.typecheck();
            AdapterConfigManager mgr = new AdapterConfigManager(this);
            // Counted before this typecheck adds its own section, so the first number in the entry
            // shows what was already registered for the type.
            int before = mgr.getConfigForType(adapterType).getSections().size();
            AdapterConfig config = new AdapterConfig(adapterType);
            AdapterConfigSection section = new AdapterConfigSection("main");
            section.getProperties().put("k", "v");
            config.getSections().add(section);
            // Registered before the reads below, so both the section read and the XML block count
            // see this configuration. An entry might read "0 {k=v} 1" if the type had no sections
            // before and one block results.
            mgr.addToRuntimeEnvironment(config);
            try {
                // The XPath selects the adapter-configuration blocks whose name attribute equals
                // adapterType, and getLength counts them.
                SEEN.add(before + " " + mgr.getConfigForType(adapterType).getSections().get(0).getProperties() + " "
                    + getOperatorConfigurationAccessor().getConfigurationBlocksAsXML(
                        "adapter-configuration[@name='" + adapterType + "']").getLength());
            } catch (XPathExpressionException e) {
                // A malformed XPath fails the typecheck with the same message.
                throw new TypecheckException(e.getMessage(), e);
            }
        }
    }

    /** A producer of Java operator blocks whose operator is always the Doubler. */
    public static class DoublerProducer extends JavaOperatorProducer {
        @Override
        public void configureOperatorIR(OperatorIr ir, Config config) {
            // Runs the standard configuration first and then overwrites the Java class, so
            // Doubler's name wins over anything the super call set. The cast assumes the
            // parameters are JavaParamsIr; any other kind throws ClassCastException.
            super.configureOperatorIR(ir, config);
            ((JavaParamsIr) ir.opParams().get()).javaClass().set(Doubler.class.getName());
        }
    }
}
