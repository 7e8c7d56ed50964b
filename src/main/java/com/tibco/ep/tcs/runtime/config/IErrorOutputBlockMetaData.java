package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Error Output Block Meta Data.
 */
public interface IErrorOutputBlockMetaData extends IBlockMetaData {
}
