package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Error Input Block Meta Data.
 */
public interface IErrorInputBlockMetaData extends IBlockMetaData {
}
