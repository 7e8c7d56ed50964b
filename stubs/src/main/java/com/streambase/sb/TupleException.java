// Stand-in for the engine's tuple exception: an unknown field or a value of the wrong type.
package com.streambase.sb;

public class TupleException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TupleException(String message) {
        super(message);
    }

    public TupleException(String message, Throwable cause) {
        super(message, cause);
    }
}
