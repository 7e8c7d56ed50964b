package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Stream Output Block Meta Data.
 */
public interface IStreamOutputBlockMetaData extends IBlockMetaData {
}
