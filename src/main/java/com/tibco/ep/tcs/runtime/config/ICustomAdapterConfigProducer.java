/*
 * Declares a check of whether a producer handles a given block name, plus methods that turn a
 * Config into adapter properties and into named input and output port configs. Input port parsing
 * takes a schema factory and a problem list.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.typesafe.config.Config;

import java.util.Map;

public interface ICustomAdapterConfigProducer {

	public boolean canProcessConfigurationsFor(final String uniqueBlockName);

	public Map<String, String> getEventFlowAdapterProperties(final Config config);

	public Map<String, DataInputPortConfig> getInputPorts(final Config config,
			final TupleSchemaFactory tupleSchemaFactory, final FlowValidationProblemList problems);

	public Map<String, DataOutputPortConfig> getOutputPorts(final Config config);
	
}
