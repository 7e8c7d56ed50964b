// Stand-in for the engine's expression compilation failure: declared by Evaluator.evaluate, never thrown here.
package com.streambase.sb.codegen;

public class CompilationException extends Exception {

    private static final long serialVersionUID = 1L;
}
