// Stand-in for the platform's internal-error exception: an unchecked exception for states that should not occur.
package com.tibco.ep.dtm.logging;

public class InternalErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InternalErrorException(String message) {
        super(message);
    }

    public InternalErrorException(Throwable cause) {
        super(cause);
    }

    public InternalErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
