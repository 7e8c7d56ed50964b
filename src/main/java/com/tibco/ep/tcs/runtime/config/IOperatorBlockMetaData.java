package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Operator metadata
 */
public interface IOperatorBlockMetaData extends IBlockMetaDataWithSchema {

    /**
     * @return Custom operator configuration producer class.
     */
    public String getCustomOperatorProducerClass();
}
