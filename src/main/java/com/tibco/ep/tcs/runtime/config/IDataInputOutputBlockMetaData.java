package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Data Input and Output Block MetaData.
 *
 */
public interface IDataInputOutputBlockMetaData extends IBlockMetaDataWithSchema {

    /**
     * @return Custom adapter configuration producer class.
     */
    String getCustomAdapterConfigProducerClass();

}
