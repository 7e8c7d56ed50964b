/*
 * Schema-bearing metadata for a call-flow block: named input and output ports, the flow resource
 * name, and the substitution variable transformations.
 */
package com.tibco.ep.tcs.runtime.config;

import java.util.Map;

public interface ICallFlowBlockMetaData extends IBlockMetaDataWithSchema {

	public Map<String, IModuleBlockPort> getInputPorts();

	public Map<String, IModuleBlockPort> getOutputPorts();

	public String getFullyQualifiedFlowResourceName();

	public ITransformation[] getSubstitutionVariableTransformations();

}
