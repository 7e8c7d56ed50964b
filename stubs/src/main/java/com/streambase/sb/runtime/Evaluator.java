// Stand-in for the engine's expression evaluator: parses, types and evaluates expressions with no input tuple.
package com.streambase.sb.runtime;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.codegen.CompilationException;
import com.streambase.sb.expr.Expr;
import com.streambase.sb.expr.ExprContext;
import com.streambase.sb.expr.ExprException;
import com.streambase.sb.expr.type.CType;

public class Evaluator {

    /** One expression's value and type; the value is the exception when the expression failed. */
    public static class Result {

        private final Object value;
        private final CType type;

        Result(Object value, CType type) {
            this.value = value;
            this.type = type;
        }

        public Object getValue() {
            return value;
        }

        public CType getType() {
            return type;
        }
    }

    public static Result[] evaluate(String[] expressions, ExprContext ctx) throws CompilationException {
        Result[] results = new Result[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            try {
                Expr expr = Expr.parse(expressions[i]);
                CompleteDataType type = expr.typecheck(null, ctx.getTypecheckEnv());
                results[i] = new Result(expr.evaluate(), CType.of(type));
            } catch (ExprException e) {
                results[i] = new Result(e, null);
            }
        }
        return results;
    }
}
