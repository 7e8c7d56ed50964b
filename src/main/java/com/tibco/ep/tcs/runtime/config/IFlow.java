package com.tibco.ep.tcs.runtime.config;

import java.util.Map;

/**
 * Interface for flow definitions.
 */
public interface IFlow {

	/**
	 * @return Identification definition (never null).
	 */
	public IIdentification getIdentification();

	/**
	 * @return Exported endpoint definitions (may be null).
	 */
	public IExportedEndpoints getExportedEndpoints();

	/**
	 * @return Block instance Map (may be null).
	 */
	public Map<String, IBlockInstance> getBlockInstances();

	/**
	 * @return Edges (may be null).
	 */
	public IEdge[] getEdges();
}
