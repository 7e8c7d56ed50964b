// Stand-in for the engine's expression error: a parse, type or evaluation failure of an expression.
package com.streambase.sb.expr;

public class ExprException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExprException(String message) {
        super(message);
    }
}
