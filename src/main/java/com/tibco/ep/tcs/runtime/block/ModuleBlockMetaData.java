/*
 * Models a block backed by an event flow module. The constructor numbers the configured input and
 * output ports, and validate(BlockManager, ...) loads the module through an
 * EventFlowModuleExplorer and checks every port's stream against the module's streams.
 * createBlockInstanceState then builds a ModuleBlockInstanceState for each use of the block. Each
 * instance evaluates its parameter transformations into module parameters, creates a module
 * reference IR carrying those parameters and the block's ports, and reads back input and output
 * schemas. Output ports and the explorer are shared by all instances, while input ports are copied
 * per instance so each copy can hold its own resolved schema.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.ir.BoxIr;
import com.streambase.sb.ir.ModuleRefIr;
import com.streambase.sb.runtime.Stream;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.tibco.ep.tcs.runtime.config.ModuleBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.ModuleBlockPortConfig;
import com.tibco.ep.tcs.runtime.config.TransformationConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The metadata for a block that is a StreamBase event flow module.
 * <p>
 * The {@link ModuleBlockMetaDataConfig#getFullyQualifiedEntryPointModuleName()}
 * returns the name of the module referenced by each instance of the block.
 * {@link ModuleBlockMetaDataConfig#getInputPorts()} returns a map containing
 * the name of the input ports along with the name of the stream for that port.
 * {@link ModuleBlockMetaDataConfig#getOutputPorts()} returns a map containing
 * the name of the output ports along with the name of the stream for that port.
 * </p>
 */
final class ModuleBlockMetaData
extends BlockMetaData
{
	/**
	 * Per-instance state. It reads the outer block's outputPorts and moduleExplorer directly, so
	 * the outer block must have been validated before these methods build IR.
	 */
	final class ModuleBlockInstanceState
	extends BlockInstanceState
	{
		/**
		 * Maps parameter name to string value, filled during validate from the transformations
		 * that evaluate to a primitive. LinkedHashMap keeps the configured order when the bindings
		 * are applied to the IR.
		 */
		private final Map<String, String> moduleParameters = new LinkedHashMap<>();
		/**
		 * Null until createInstanceBoxIRs runs; both box IR getters and getInstanceOutputSchemas
		 * read it.
		 */
		private ModuleRefIr moduleRefIR;
		/**
		 * Instance copies of the block's input ports, so setting a resolved tuple schema here
		 * leaves the shared block-level ports untouched.
		 */
		private final InputPortMap inputPorts = new InputPortMap();

		protected ModuleBlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Config blockInstanceConfig)
		{
			super(blockMgr, flowElementInfo, blockInstanceConfig);
		}

		protected void validate(Set<String> inputPortNames, Set<String> outputPortNames,
								FlowValidationProblemList problems)
		{
			assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames");
			assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames");
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

			super.validate(problems);
			// Port names are checked against the block-level input map because the instance copy
			// is not filled until the end of this method; output ports exist only at block level.
			ModuleBlockMetaData.this.inputPorts.validatePortNames(inputPortNames, getFlowElementInfo().getFlowElementID(), problems);
			outputPorts.validatePortNames(outputPortNames, getFlowElementInfo().getFlowElementID(), problems);

			List<TransformationConfig> tlist = getParameterTransformations();
			// Transformations are evaluated only when both a list and an expression evaluator
			// exist; otherwise the instance gets no module parameters.
			if (tlist != null && getExprEval() != null)
			{
				for (TransformationConfig t : tlist)
				{
					ConfigValue res;
					// A transformation becomes a parameter only if it evaluates to a non-null
					// value and passes the primitive type check. Both helpers receive problems,
					// and a failing entry is skipped while the loop continues with the next one.
					if ((res = evaluateTransformation(t, problems)) != null && checkPrimitiveResultType(res.valueType(), t.getFieldName(), problems) )
					{
						// The unwrapped value is stored as text because the parameter bindings
						// take strings; for example, an integer 5 is stored as "5".
						moduleParameters.put(t.getFieldName(), res.unwrapped().toString());
					}
				}
			}

			// The instance starts out with copies of the block's input ports
			ModuleBlockMetaData.this.inputPorts.entrySet().stream().forEach(ent -> inputPorts.put(ent.getKey(), new InputPort(ent.getValue().getPortNumber(), ent.getValue().getStreamName(), ent.getValue().isRequired(), ent.getValue().getTupleSchema())));
		}

		@Override
		public InputPortMap getInputPorts()
		{
			return inputPorts;
		}

		@Override
		public OutputPortMap getOutputPorts()
		{
			return outputPorts;
		}


		/**
		 * Input and output return the same module reference because the whole module is one box in
		 * the flow. Both are null before createInstanceBoxIRs.
		 */
		@Override
		public BoxIr getInputBoxIR()
		{
			return moduleRefIR;
		}

		@Override
		public BoxIr getOutputBoxIR()
		{
			return moduleRefIR;
		}

		@Override
		public void createInstanceBoxIRs(IRManager irMgr, FlowValidationProblemList problems)
		{
			assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr");
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

			// The reference box is named by the flow element ID and points at the module that
			// block validation loaded.
			moduleRefIR = irMgr.createModuleRefIR(getFlowElementInfo().getFlowElementID(),
												  getFullyQualifiedEntryPointModuleName(),
												  getFlowElementInfo());
			moduleParameters.entrySet().stream().forEach(ent -> moduleRefIR.parameterBindings().setParam(ent.getKey(), ent.getValue()));
			// Ports are added from the block-level map. The instance copies hold the same numbers
			// and stream names, so the IR gets the same ports either way.
			ModuleBlockMetaData.this.inputPorts.entrySet().stream().forEach(ent -> irMgr.addInputPort(moduleRefIR, ent.getKey(), ent.getValue().getPortNumber(), ent.getValue().getStreamName()));
			// Output port names take the form out:<flowElementID>_<portName>; for example, element
			// b1 with port Out gives out:b1_Out.
			outputPorts.entrySet().stream().forEach(ent -> irMgr.addOutputPort(moduleRefIR, ent.getKey(), ent.getValue().getPortNumber(), ent.getValue().getStreamName(), String.format("out:%s_%s", getFlowElementInfo().getFlowElementID(), ent.getKey())));

			for (Map.Entry<String, InputPort> ent : inputPorts.entrySet())
			{
				String portName = ent.getKey();
				InputPort inputPort = ent.getValue();
				// Resolve the port's schema from the module using the bound parameters.
				try
				{
					// This uses the moduleExplorer set by block validation, and passes the bound
					// parameters so that input schemas can resolve per instance. Each failing port
					// adds its own error and the loop continues, so one call can report several
					// ports.
					inputPort.setTupleSchema(moduleExplorer.getInputSchema(inputPort.getStreamName(), moduleParameters, irMgr.getModule().getAppParseContext()));
				}
				catch (TCSRuntimeException e)
				{
					problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
														   FlowValidationProblem.ProblemType.BlockInvalidStreams,
														   FlowValidationProblem.EntityType.Block,
														   ModuleBlockMetaData.this.getID(),
														   portName,
														   LoggingHelpers.throwableToString(e, true, null)));
				}
			}
		}

		@Override
		public SchemaMap getInstanceOutputSchemas(IRManager irMgr, FlowValidationProblemList problems)
		{
			assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "module");
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

			// A null array means the lookup did not succeed; the method then returns null without
			// building a map.
			Stream[] outputStreams = irMgr.getOutputStreamsForModuleReference(moduleRefIR,
																			  FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
																			  FlowValidationProblem.EntityType.BlockInstance,
																			  moduleRefIR.name().get(),
																			  problems);
			if (outputStreams == null)
			{
				return null;
			}

			SchemaMap outputSchemaMap = new SchemaMap();
			for (Map.Entry<String, OutputPort> ent : outputPorts.entrySet())
			{
				String portName = ent.getKey();
				OutputPort outputPort = ent.getValue();
				int portNumber = outputPort.getPortNumber();
				// portIndex feeds only the assertion below; streams are found by name, not by
				// index.
				int portIndex = portNumber - 1;

				assert portIndex <= outputStreams.length;

				// Each port scans every returned stream for a matching name. A port whose stream
				// is not found gets no map entry and no schema on the IR.
				for(Stream stream : outputStreams)
				{
					if(outputPort.getStreamName().equals(stream.getName()))
					{
						irMgr.setStreamSchema(moduleRefIR, portNumber, stream.getSchema());
						outputSchemaMap.put(portName, stream.getSchema());
					}
				}
			}

			return outputSchemaMap;
		}
	}

	/**
	 * Block-level ports shared by every instance. Port numbers start at 1 and follow the config
	 * map's iteration order.
	 */
	private final InputPortMap inputPorts = new InputPortMap();
	private final OutputPortMap outputPorts = new OutputPortMap();
	/**
	 * Set by validate(BlockManager, ...); it stays null if the module cannot be loaded.
	 */
	private EventFlowModuleExplorer moduleExplorer;

	ModuleBlockMetaData(String id, ModuleBlockMetaDataConfig config)
	{
		super(id, config);

		Map<String, ModuleBlockPortConfig> sourceInputPorts = config.getInputPorts();
		if (sourceInputPorts != null)
		{
			// For example, config ports A then B become port 1 and port 2. Inputs and outputs are
			// numbered independently, each starting at 1.
			int nextPort = 1;
			for (Map.Entry<String, ModuleBlockPortConfig> ent : sourceInputPorts.entrySet())
			{
				inputPorts.put(ent.getKey(), new InputPort(ent.getValue(), nextPort++));
			}
		}

		Map<String, ModuleBlockPortConfig> sourceOutputPorts = config.getOutputPorts();
		if (sourceOutputPorts != null)
		{
			int nextPort = 1;
			for (Map.Entry<String, ModuleBlockPortConfig> ent : sourceOutputPorts.entrySet())
			{
				outputPorts.put(ent.getKey(), new OutputPort(ent.getValue(), nextPort++));
			}
		}
	}

	String getFullyQualifiedEntryPointModuleName()
	{
		return ((ModuleBlockMetaDataConfig)getConfig()).getFullyQualifiedEntryPointModuleName();
	}

	InputPortMap getInputPorts()
	{
		return inputPorts;
	}

	OutputPortMap getOutputPorts()
	{
		return outputPorts;
	}

	List<TransformationConfig> getParameterTransformations()
	{
		return ((ModuleBlockMetaDataConfig)getConfig()).getParameterTransformations();
	}

	@Override
	protected Set<String> getTransformationExpressions()
	{
		// The parameter expressions are added to the set returned by the superclass, so that set
		// must be mutable.
		Set<String> exprs = super.getTransformationExpressions();
		List<TransformationConfig> parameterTransformations = getParameterTransformations();
		if (parameterTransformations != null)
		{
			parameterTransformations.stream().forEach(pt -> exprs.add(pt.getExpression()));
		}
		return exprs;
	}

	@Override
	protected void validate(BlockManager mgr, FlowValidationProblemList problems)
	{
		super.validate(mgr, problems);

		try
		{
			// A module that cannot be loaded is reported and ends validation, since every later
			// check needs the explorer.
			moduleExplorer = new EventFlowModuleExplorer(getFullyQualifiedEntryPointModuleName(), mgr.getClassLoader());
		}
		catch (TCSRuntimeException e)
		{
			problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
												   FlowValidationProblem.ProblemType.BlockInvalidEntryPointModule,
												   FlowValidationProblem.EntityType.Block,
												   getID(),
												   getFullyQualifiedEntryPointModuleName(),
												   LoggingHelpers.throwableToString(e, true, null)));
			return;
		}

		List<String> inputStreams = moduleExplorer.getInputStreams();
		// A module with no input streams is an error by itself. The port-by-port input checks run
		// only when the module has streams.
		if (inputStreams.size() == 0)
		{
			problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
												   FlowValidationProblem.ProblemType.BlockInvalidStreams,
												   FlowValidationProblem.EntityType.Block,
												   getID(),
												   getFullyQualifiedEntryPointModuleName(),
												   MessageFormat.format(BlockMessageBundle.BLOCK_NO_INPUT_STREAMS, getFullyQualifiedEntryPointModuleName())));
		}
		else
		{

			for (Map.Entry<String, InputPort> ent : inputPorts.entrySet())
			{
				String portName = ent.getKey();
				InputPort inputPort = ent.getValue();
				if ( ! inputStreams.contains(inputPort.getStreamName()) )
				{
					problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
														   FlowValidationProblem.ProblemType.BlockInvalidStreams,
														   FlowValidationProblem.EntityType.Block,
														   getID(),
														   portName,
														   MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_INPUT_STREAM,
																				portName, inputPort.getStreamName(), inputStreams)));
				}
			}
		}

		List<String> outputStreams = moduleExplorer.getOutputStreams();
		for (Map.Entry<String, OutputPort> ent : outputPorts.entrySet())
		{
			String portName = ent.getKey();
			OutputPort outputPort = ent.getValue();
			if ( ! outputStreams.contains(outputPort.getStreamName()) )
			{
				problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
													   FlowValidationProblem.ProblemType.BlockInvalidStreams,
													   FlowValidationProblem.EntityType.Block,
													   getID(),
													   portName,
													   MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_OUTPUT_STREAM,
																			portName, outputPort.getStreamName(), outputStreams)));
			}
		}

		// Inputs pass a first bound of 1, while outputs pass -1 for both bounds.
		inputPorts.validatePortCardinality(1, -1, getID(), problems);
		outputPorts.validatePortCardinality(-1, -1, getID(), problems);
	}

	@Override
	public String getType()
	{
		return ModuleBlockMetaDataConfig.MODULE_TYPE;
	}

	@Override
	public BlockInstanceState createBlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Set<String> inputPortNames, Set<String> outputPortNames, Config blockInstanceConfig, FlowValidationProblemList problems)
	{
		assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
		assert flowElementInfo != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowElementInfo");
		assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames");
		assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		ModuleBlockInstanceState state = new ModuleBlockInstanceState(blockMgr, flowElementInfo, blockInstanceConfig);
		// Comparing error counts before and after isolates the errors this instance adds. Any new
		// error makes the method return null instead of a partly validated state.
		int startProblemCount = problems.getErrorCount();
		state.validate(inputPortNames, outputPortNames, problems);
		return (problems.getErrorCount() > startProblemCount) ? null : state;
	}
}
