package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Data Input Block Meta Data.
 */
public interface IDataInputBlockMetaData extends IDataInputOutputBlockMetaData {
}
