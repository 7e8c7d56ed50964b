// Stand-in for the engine's base checked exception.
package com.streambase.sb;

public class StreamBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public StreamBaseException(String message) {
        super(message);
    }

    public StreamBaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
