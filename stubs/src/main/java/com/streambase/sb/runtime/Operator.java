// Stand-in for the engine's typechecked operator of an application, with its typecheck result.
package com.streambase.sb.runtime;

import com.streambase.sb.Schema;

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

    private final TypecheckInfo typecheckInfo;

    public Operator(Schema[] outputSchemas) {
        this.typecheckInfo = new TypecheckInfo(outputSchemas);
    }

    public TypecheckInfo getTypecheckInfo() {
        return typecheckInfo;
    }
}
