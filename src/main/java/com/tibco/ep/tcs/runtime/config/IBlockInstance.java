/*
 * A read view of a block instance: its block ID, label, description, configuration string and
 * inline block metadata.
 */
package com.tibco.ep.tcs.runtime.config;

public interface IBlockInstance {

	public String getBlockID();

	public String getLabel();

	public String getDescription();

	public String getConfiguration();

	public IBlockMetaData getInlineBlockMetaData();

}
