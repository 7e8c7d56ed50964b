// Stand-in for the configuration library's checked validation exception.
package com.tibco.ep.dtm.configuration.hocon.util;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
