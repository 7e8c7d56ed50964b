package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for input transformation definitions.
 */
public interface IInputTransformation extends ITransformation {

    /**
     * Operation types.
     */
    public static enum OperationType {
        /**
         * Declare.
         */
        DECLARE,
        /**
         * Include.
         */
        INCLUDE,
        /**
         * Remove.
         */
        REMOVE,
        /**
         * Replace.
         */
        REPLACE
    }

    /**
     * @return Operation.
     */
    public OperationType getOperation();
}
