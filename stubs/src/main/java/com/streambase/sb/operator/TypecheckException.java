// Stand-in for the engine's typecheck failure of an operator or application.
package com.streambase.sb.operator;

import com.streambase.sb.StreamBaseException;

public class TypecheckException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public TypecheckException(String message) {
        super(message);
    }

    public TypecheckException(String message, Throwable cause) {
        super(message, cause);
    }
}
