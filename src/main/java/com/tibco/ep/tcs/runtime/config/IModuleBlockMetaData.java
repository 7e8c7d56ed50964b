package com.tibco.ep.tcs.runtime.config;

import java.util.Map;

/**
 * Interface for Module Block MetaData.
 */
public interface IModuleBlockMetaData extends IBlockMetaDataWithSchema {

	/**
	 * @return Fuly qualified entry point module name.
	 */
	public String getFullyQualifiedEntryPointModuleName();

	/**
	 * @return Entry point parameters.
	 */
	public ITransformation[] getParameterTransformations();

	/**
	 * @return Input port definitions.
	 */
	public Map<String, IModuleBlockPort> getInputPorts();

	/**
	 * @return Output port definitions.
	 */
	public Map<String, IModuleBlockPort> getOutputPorts();
}
