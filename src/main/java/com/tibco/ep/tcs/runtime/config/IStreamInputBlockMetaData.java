package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Stream Input Block Meta Data.
 */
public interface IStreamInputBlockMetaData extends IBlockMetaData {
}
