// Stand-in for the engine's IR error output stream.
package com.streambase.sb.ir;

public class ErrorOutputStreamIr extends BoxIr {
    public ErrorOutputStreamIr(AppIr app) {
    }
}
