package com.tibco.ep.tcs.runtime;

/**
 * TCS runtime exception.
 * 
 */
public class TCSRuntimeException extends Exception
{

    private static final long serialVersionUID = 1936419827016541863L;

    /**
     * Standard constructor that sets the specified message.
     * 
     * @param message Specified message.
     */
    public TCSRuntimeException(String message)
    {
        // A null message becomes "", so getMessage() and toString() never return null from this
        // constructor.
        super(message == null ? "" : message);
    }

    /**
     * Standard constructor that sets the specified message and error.
     * 
     * @param message Specified message.
     * @param cause   The error that triggered this exception.
     */
    public TCSRuntimeException(String message, Throwable cause)
    {
        super(message == null ? "" : message, cause);
    }

    /**
     * Standard constructor that sets the specified error.
     * 
     * @param cause The error that triggered this exception.
     */
    public TCSRuntimeException(Throwable cause)
    {
        // Throwable takes its message from cause.toString(), or null if cause is null, and
        // toString() below then returns null.
        super(cause);
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        // Returns only the message, without the class name that Throwable's default toString adds.
        return this.getMessage();
    }

}
