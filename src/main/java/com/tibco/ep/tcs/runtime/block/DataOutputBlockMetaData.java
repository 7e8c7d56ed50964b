/*
 * Builds and checks the per-instance state for data output blocks. createBlockInstanceState
 * constructs a DataOutputBlockInstanceState and runs its validate, which hands off to the shared
 * input/output validate with a minimum of one input port. That shared validate calls the adapter
 * configuration producer, which is only assigned by the block-level validate, so that must run
 * first. An instance that adds errors during validation is discarded and null is returned.
 */
package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.DataOutputBlockMetaDataConfig;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.Set;

final class DataOutputBlockMetaData extends DataInputOutputBlockMetaData
{
	/**
	 * The block instance state for data output blocks.
	 *
	 */
	final class DataOutputBlockInstanceState extends DataInputOutputBlockMetaData.DataInputOutputBlockInstanceState
	{
		/**
		 * Construct an instance state for a data output block.
		 * @param blockMgr The block manager.
		 * @param flowElementInfo The flow element information for the instance.
		 * @param blockInstanceConfig The block instance configuration.
		 */
		protected DataOutputBlockInstanceState(
				final BlockManager blockMgr,
				final FlowElementInfo flowElementInfo,
				final Config blockInstanceConfig)
		{
			super(
					blockMgr,
					flowElementInfo,
					blockInstanceConfig);
		}

		/**
		 * Fixes the port minimums for output blocks so callers pass only the port names and the
		 * problem list.
		 */
		protected void validate(
				final Set<String> inputPortNames, 
				final Set<String> outputPortNames, 
				final FlowValidationProblemList problems)
		{
			assert(inputPortNames != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames");
			assert(outputPortNames != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames");
			assert(problems != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

			// Asks the shared validate for at least one input port and passes -1 as the output
			// port minimum.
			super.validate(
					inputPortNames, 
					outputPortNames, 
					1, -1,
					problems);
		}
	}

	/**
	 * Construct a data output block
	 * @param id The block identifier
	 * @param config The block configuration properties
	 */
	DataOutputBlockMetaData(
			final String id,
			final DataOutputBlockMetaDataConfig config)
	{
		super(
				id,
				config);
	}
	
	/**
	 * Reports the type constant from the output block configuration class.
	 */
	@Override
	public String getType() {
		return DataOutputBlockMetaDataConfig.DATA_OUTPUT_TYPE;
	}
	
	@Override
	public BlockInstanceState createBlockInstanceState(
			final BlockManager blockMgr,
			final FlowElementInfo flowElementInfo,
			final Set<String> inputPortNames, 
			final Set<String> outputPortNames,
			final Config blockInstanceConfig,
			final FlowValidationProblemList problems)
	{
		assert(blockMgr != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
		assert(flowElementInfo != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowElementInfo");
		assert(inputPortNames != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames");
		assert(outputPortNames != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames");
		assert(problems != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		final DataOutputBlockInstanceState state = 
				new DataOutputBlockInstanceState(
						blockMgr,
						flowElementInfo,
						blockInstanceConfig);
		
		// The problem list may already hold errors from other blocks, so only errors added by this
		// instance's validation are counted. For example, 2 errors before and 3 after yields null.
		final int startProblemCount = problems.getErrorCount();
		state.validate(
				inputPortNames, 
				outputPortNames, 
				problems);

		// Any new error returns null instead of a partly validated state.
		return problems.getErrorCount() > startProblemCount
				? null
				: state;
	}
}
