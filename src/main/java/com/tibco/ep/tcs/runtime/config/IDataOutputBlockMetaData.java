package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Data Output Block Meta Data.
 */
public interface IDataOutputBlockMetaData extends IDataInputOutputBlockMetaData {
}
