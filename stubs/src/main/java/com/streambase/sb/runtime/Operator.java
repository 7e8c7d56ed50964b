// Stand-in for the engine's typechecked operator of an application, with its typecheck result.
package com.streambase.sb.runtime;

import com.streambase.sb.Schema;
import com.streambase.sb.ir.OperatorIr;

public class Operator {
    /** What typecheck computed for the operator. */
    public static class TypecheckInfo {
        private final Schema[] outputSchemas;

        public TypecheckInfo(Schema[] outputSchemas) {
            this.outputSchemas = outputSchemas;
        }

        public Schema[] getOutputSchemas() {
            return outputSchemas.clone();
        }
    }

    private final OperatorIr ir;
    private final TypecheckInfo typecheckInfo;

    public Operator(OperatorIr ir, Schema[] outputSchemas) {
        this.ir = ir;
        this.typecheckInfo = new TypecheckInfo(outputSchemas);
    }

    public OperatorIr getIr() {
        return ir;
    }

    public TypecheckInfo getTypecheckInfo() {
        return typecheckInfo;
    }
}
