package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for flow exported endpoint definitions.
 */
public interface IExportedEndpoints {

	/**
	 * @return Exported inputs (may be null).
	 */
	public IModuleBlockPort[] getInputs();
	
	/**
	 * @return Exported outputs (may be null).
	 */
	public IModuleBlockPort[] getOutputs();
}
