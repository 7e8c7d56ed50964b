// Stand-in for the engine's IR error input stream: the stream that carries the application's errors.
package com.streambase.sb.ir;

public class ErrorInputStreamIr extends BoxIr {
    private final Property<String> description = new Property<>();

    public ErrorInputStreamIr(AppIr app) {
    }

    public Property<String> description() {
        return description;
    }
}
