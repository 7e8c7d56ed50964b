// Stand-in for the engine's expression evaluation context: the typecheck environment expressions are evaluated in.
package com.streambase.sb.expr;

public class ExprContext {

    private final TypecheckEnv env;

    public ExprContext(TypecheckEnv env) {
        this.env = env;
    }

    // host side: the environment whose function aliases Evaluator uses
    public TypecheckEnv getTypecheckEnv() {
        return env;
    }
}
