/*
 * Models a block whose behavior comes from an ICustomOperatorProducer class named in the config.
 * Block validation loads and instantiates that class once. Every instance created by
 * createBlockInstanceState then asks the producer for its ports, operator type and IR
 * configuration, based on that instance's own config. Instance validate builds the port maps,
 * createInstanceBoxIRs creates and configures an operator IR and attaches the ports, and
 * getInstanceOutputSchemas reads the operator's output schemas back by port number. The producer
 * field is shared by all instances, so block validation must have built it before instances use
 * it.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Schema;
import com.streambase.sb.ir.BoxIr;
import com.streambase.sb.ir.OperatorIr;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.ICustomOperatorProducer;
import com.tibco.ep.tcs.runtime.config.OperatorBlockMetaDataConfig;
import com.typesafe.config.Config;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

/**
 * The metadata for a block that is a custom operator.
 * <p>
 * The {@link OperatorBlockMetaDataConfig#getCustomOperatorProducerClass()}
 * returns the name of a class that implements the {@link ICustomOperatorProducer}
 * interface. The class returns the operator type name and configures the
 * operator IR from the configuration of each block instance. It also
 * defines the input and output ports of the custom operator.
 * </p>
 */
public final class OperatorBlockMetaData
extends BlockMetaData
{
	/**
	 * Per-instance state. Unlike a module block, both port maps belong to the instance because the
	 * producer derives them from each instance's config.
	 */
	final class OperatorBlockInstanceState
	extends BlockInstanceState
	{
		private final InputPortMap inputPorts = new InputPortMap();
		private final OutputPortMap outputPorts = new OutputPortMap();
		/**
		 * Null until createInstanceBoxIRs creates it; it stays null if operator type lookup or IR
		 * creation throws.
		 */
		private OperatorIr operatorIR;

		protected OperatorBlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Config blockInstanceConfig)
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
			// The instance config is validated before ports are derived from it, but problems
			// found here do not stop the port lookups that follow.
			customOperatorProducer.validate(getBlockInstanceConfig(), problems);
			// The producer receives the block manager's tuple schema factory along with the
			// instance config, and each returned entry is wrapped in an InputPort.
			customOperatorProducer.getInputPorts(getBlockInstanceConfig(), getBlockManager().getTupleSchemaFactory(), problems).entrySet().stream().forEach(ent -> inputPorts.put(ent.getKey(), new InputPort(ent.getValue())));
			inputPorts.validatePortCardinality(-1, -1, OperatorBlockMetaData.this.getID(), problems);
			// Names are compared against the port names the flow uses for this element, after the
			// cardinality check.
			inputPorts.validatePortNames(inputPortNames, getFlowElementInfo().getFlowElementID(), problems);
			// Output ports come only from the instance config, with no schema factory, and each
			// entry is wrapped in an OutputPort.
			customOperatorProducer.getOutputPorts(getBlockInstanceConfig()).entrySet().stream().forEach(ent -> outputPorts.put(ent.getKey(), new OutputPort(ent.getValue())));
			outputPorts.validatePortCardinality(-1, -1, OperatorBlockMetaData.this.getID(), problems);
			outputPorts.validatePortNames(outputPortNames, getFlowElementInfo().getFlowElementID(), problems);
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
		 * Input and output both use the single operator box.
		 */
		@Override
		public BoxIr getInputBoxIR()
		{
			return operatorIR;
		}

		@Override
		public BoxIr getOutputBoxIR()
		{
			return operatorIR;
		}

		@Override
		public void createInstanceBoxIRs(IRManager irMgr, FlowValidationProblemList problems)
		{
			assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr");
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

			try
			{
				// Type lookup, IR creation and configuration are guarded together, so any
				// Throwable from producer code becomes an instance error that names the producer
				// class.
				String operatorType = customOperatorProducer.getOperatorIRType(getBlockInstanceConfig());
				operatorIR = irMgr.createOperatorIR(getFlowElementInfo().getFlowElementID(), operatorType, getFlowElementInfo());
				customOperatorProducer.configureOperatorIR(operatorIR, getBlockInstanceConfig());
			}
			catch (Throwable e)
			{
				problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
													   FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
													   FlowValidationProblem.EntityType.BlockInstance,
													   getFlowElementInfo().getFlowElementID(),
													   getCustomOperatorProducerClassName(),
													   LoggingHelpers.throwableToString(e, true, null)));
				// Returning here skips port attachment, so a failed instance gets no ports on its
				// IR.
				return;
			}
			// Ports are attached with a null stream name, unlike module blocks. Output names
			// follow out:<flowElementID>_<portName>.
			inputPorts.entrySet().stream().forEach(ent -> irMgr.addInputPort(operatorIR, ent.getKey(), ent.getValue().getPortNumber(), null));
			outputPorts.entrySet().stream().forEach(ent -> irMgr.addOutputPort(operatorIR, ent.getKey(), ent.getValue().getPortNumber(), null, String.format("out:%s_%s", getFlowElementInfo().getFlowElementID(), ent.getKey())));
		}

		@Override
		public SchemaMap getInstanceOutputSchemas(IRManager irMgr, FlowValidationProblemList problems)
		{
			assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr");
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

			// A null array means the lookup did not succeed; no map is returned in that case.
			Schema[] outputSchemas = irMgr.getOutputSchemasForOperator(operatorIR,
																	   FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
																	   FlowValidationProblem.EntityType.BlockInstance,
																	   operatorIR.name().get(),
																	   problems);
			if (outputSchemas == null)
			{
				return null;
			}
			SchemaMap outputSchemaMap = new SchemaMap();
			for (Map.Entry<String, OutputPort> ent : outputPorts.entrySet())
			{
				String portName = ent.getKey();
				OutputPort outputPort = ent.getValue();
				int portNumber = outputPort.getPortNumber();
				// Schemas are positional: port number 1 reads outputSchemas[0], and port 2 reads
				// outputSchemas[1].
				int portIndex = portNumber - 1;

				assert portIndex <= outputSchemas.length;
				outputSchemaMap.put(portName, outputSchemas[portIndex]);
				irMgr.setStreamSchema(operatorIR, portNumber, outputSchemas[portIndex]);
			}
			return outputSchemaMap;
		}
	}

	/**
	 * Shared by every instance. It is built once in validate(BlockManager, ...) through the
	 * class's public no-argument constructor, and it is null if loading or construction fails.
	 */
	private ICustomOperatorProducer customOperatorProducer;

	public OperatorBlockMetaData(String id, OperatorBlockMetaDataConfig config)
	{
		super(id, config);
	}

	String getCustomOperatorProducerClassName()
	{
		return ((OperatorBlockMetaDataConfig)getConfig()).getCustomOperatorProducerClass();
	}

	@Override
	protected void validate(BlockManager mgr, FlowValidationProblemList problems)
	{
		super.validate(mgr, problems);
		Class<?> clazz;
		try
		{
			// The class is loaded with the block manager's class loader, so it must be visible to
			// that loader.
			clazz = mgr.getClassLoader().loadClass(getCustomOperatorProducerClassName());
		}
		catch (ClassNotFoundException e)
		{
			problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
												   FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
												   FlowValidationProblem.EntityType.Block,
												   getID(),
												   getCustomOperatorProducerClassName(),
												   MessageFormat.format(BlockMessageBundle.BLOCK_UNKNOWN_OPERATOR_PRODUCER_CLASS, getCustomOperatorProducerClassName())));
			return;
		}
		// A class that loads but does not implement ICustomOperatorProducer is reported with its
		// own message and ends validation.
		if ( ! ICustomOperatorProducer.class.isAssignableFrom(clazz) )
		{
			problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
												   FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
												   FlowValidationProblem.EntityType.Block,
												   getID(),
												   getCustomOperatorProducerClassName(),
												   MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_OPERATOR_PRODUCER_CLASS, getCustomOperatorProducerClassName())));
			return;
		}

		Constructor<ICustomOperatorProducer> ctor;
		try
		{
			// getConstructor finds only a public no-argument constructor, so a class without one
			// is reported as invalid.
			ctor = ((Constructor<ICustomOperatorProducer>)clazz.getConstructor());
		}
		catch (NoSuchMethodException e)
		{
			problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
												   FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
												   FlowValidationProblem.EntityType.Block,
												   getID(),
												   getCustomOperatorProducerClassName(),
												   MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_OPERATOR_PRODUCER_CLASS, getCustomOperatorProducerClassName())));
			return;
		}

		try
		{
			// Any Throwable from the constructor, including errors its code throws, is reported
			// instead of propagated.
			customOperatorProducer = ctor.newInstance();
		}
		catch (Throwable e)
		{
			problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
												   FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
												   FlowValidationProblem.EntityType.Block,
												   getID(),
												   getCustomOperatorProducerClassName(),
												   LoggingHelpers.throwableToString(e, true, null)));
			return;
		}
		// The producer stays assigned even when it rejects the block's configuration schema; this
		// last check only adds an error.
		if ( ! customOperatorProducer.canProcessConfigurationsFor(getConfigurationSchema()) )
		{
			problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error,
												   FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
												   FlowValidationProblem.EntityType.Block,
												   getID(),
												   getCustomOperatorProducerClassName(),
												   MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_OPERATOR_PRODUCER_SCHEMA_MISMATCH,
																		getCustomOperatorProducerClassName(),
																		getConfigurationSchema())));
		}
	}

	@Override
	public String getType()
	{
		return OperatorBlockMetaDataConfig.OPERATOR_TYPE;
	}

	@Override
	public BlockInstanceState createBlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Set<String> inputPortNames, Set<String> outputPortNames, Config blockInstanceConfig, FlowValidationProblemList problems)
	{
		assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
		assert flowElementInfo != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowElementInfo");
		assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames");
		assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		OperatorBlockInstanceState state = new OperatorBlockInstanceState(blockMgr, flowElementInfo, blockInstanceConfig);
		// Comparing error counts before and after isolates the errors this instance adds. Any new
		// error makes the method return null instead of a partly validated state.
		int startProblemCount = problems.getErrorCount();
		state.validate(inputPortNames, outputPortNames, problems);
		return (problems.getErrorCount() > startProblemCount) ? null : state;
	}
}
