// Stand-in for the engine's IR output stream.
package com.streambase.sb.ir;

public class OutputStreamIr extends BoxIr {
    public OutputStreamIr(AppIr app) {
    }
}
