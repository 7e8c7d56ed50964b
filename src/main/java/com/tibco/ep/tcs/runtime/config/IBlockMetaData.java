/*
 * An empty common type for block metadata, extended by IBlockMetaDataWithSchema.
 */
package com.tibco.ep.tcs.runtime.config;

public interface IBlockMetaData {

}
