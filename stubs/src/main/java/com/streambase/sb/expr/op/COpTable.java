// Stand-in for the engine's expression operator table: only its alias binding type is used.
package com.streambase.sb.expr.op;

public class COpTable {

    /** A function alias and the Java operation it calls. */
    public static class Binding<T> {

        private final T alias;
        private final CallJavaAliasedOp op;

        public Binding(T alias, CallJavaAliasedOp op) {
            this.alias = alias;
            this.op = op;
        }

        // host side: the alias name used in expressions
        public T getAlias() {
            return alias;
        }

        // host side: the bound operation
        public CallJavaAliasedOp getOp() {
            return op;
        }
    }
}
