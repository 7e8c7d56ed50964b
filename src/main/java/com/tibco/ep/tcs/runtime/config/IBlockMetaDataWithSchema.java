/*
 * Block metadata that also names its configuration schema.
 */
package com.tibco.ep.tcs.runtime.config;

public interface IBlockMetaDataWithSchema extends IBlockMetaData {

	public String getConfigurationSchema();

}
