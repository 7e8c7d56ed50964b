package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Schema;
import com.streambase.sb.adapter.InputAdapter;
import com.streambase.sb.adapter.OutputAdapter;
import com.streambase.sb.client.internal.StorageMethod;
import com.streambase.sb.ir.BoxIr;
import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.parameters.JavaParamsIr;
import com.streambase.sb.operator.TypecheckException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.tibco.ep.tcs.runtime.config.DataInputOutputBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.ICustomAdapterConfigProducer;
import com.typesafe.config.Config;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

abstract class DataInputOutputBlockMetaData extends BlockMetaData {
	/**
	 * The block instance state for data input/output blocks.
	 *
	 */
	class DataInputOutputBlockInstanceState extends BlockMetaData.BlockInstanceState {
		/**
		 * The custom adapter configuration producer configuration properties.
		 */
		private Map<String,String> adapterProps;
		/**
		 * For custom adapters, this is the corresponding java class
		 */
		private Class<?> adapterJavaClass;
		/**
		 * The synthetic operator IR for the custom adapter.
		 */
		private OperatorIr adapterBoxIR;
		/**
		 * The input ports for the instance.
		 */
		private final InputPortMap inputPorts = new InputPortMap();
		/**
		 * The output ports for the instance.
		 */
		private final OutputPortMap outputPorts = new OutputPortMap();

		/**
		 * Construct an instance state for a data input/output block.
		 * @param blockMgr The block manager.
		 * @param flowElementInfo The flow element information for the instance.
		 * @param blockInstanceConfig The block instance configuration.
		 */
		protected DataInputOutputBlockInstanceState(
				final BlockManager blockMgr,
				final FlowElementInfo flowElementInfo,
				final Config blockInstanceConfig)
		{
			super(
					blockMgr,
					flowElementInfo,
					blockInstanceConfig);
		}
		protected void validate(
				final Set<String> inputPortNames, 
				final Set<String> outputPortNames, 
				final int minimumInputPortCount,
				final int minimumOutputPortCount,
				final FlowValidationProblemList problems
				)
		{
			assert(inputPortNames != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames");
			assert(outputPortNames != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames");
			assert(problems != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
			super.validate(problems);

			// Locals are used so the fields are assigned together after validation. If the
			// producer throws, both fields end up null rather than half set.
			Map<String,String> adapterProps = null;
			Class<?> adapterJavaClass = null;

			{
				//
				// get the event flow adapter configuration properties
				//
				try
				{
					// Any throwable from the producer, from reading its properties, or from a null
					// property map lands in the catch below. It is reported as one error naming
					// the producer class, and adapterProps then stays null.
					adapterProps = customAdapterConfigProducer.getEventFlowAdapterProperties(getBlockInstanceConfig());

					//
					// validate the java class can be loaded
					//
					String javaClassName = adapterProps.get("javaclass");
					if (javaClassName == null)
					{
						problems.add(
								new FlowValidationProblem(
										FlowValidationProblem.SeverityLevel.Error,
										FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
										FlowValidationProblem.EntityType.BlockInstance,
										getFlowElementInfo().getFlowElementID(),
										null,
										BlockMessageBundle.BLOCK_IO_MISSING_JAVA_CLASS));
					}
					else
					{
						try
						{
							// Loaded through the block manager's class loader. Any failure is
							// recorded as an error and validation goes on to the storage-method
							// check.
							adapterJavaClass = getBlockManager().getClassLoader().loadClass(javaClassName);
						}
						catch (Exception ex)
						{
							final TCSRuntimeException wrapper = new TCSRuntimeException(
									MessageFormat.format(BlockMessageBundle.BLOCK_IO_UNKNOWN_JAVA_CLASS, javaClassName), ex);
							problems.add(
									new FlowValidationProblem(
											FlowValidationProblem.SeverityLevel.Error,
											FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
											FlowValidationProblem.EntityType.BlockInstance,
											getFlowElementInfo().getFlowElementID(),
											null,
											LoggingHelpers.throwableToString(wrapper, true, null)));
						}
					}
					
					//
					// validate the storage method can be parsed
					//
					String storageMethod = adapterProps.get("storage-method");
					if(storageMethod != null) {
						try {
							// Only checks that the value parses and discards the result.
							// createInstanceBoxIRs parses it again and treats a failure there as
							// an internal error, because validation already reported bad values.
							StorageMethod.parse(storageMethod);
								
						} catch( TypecheckException tc) {
								problems.add(
									new FlowValidationProblem(
											FlowValidationProblem.SeverityLevel.Error,
											FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
											FlowValidationProblem.EntityType.BlockInstance,
											getFlowElementInfo().getFlowElementID(),
											null,
											LoggingHelpers.throwableToString(tc, true, null)));
								
						}
					}
				}
				catch (Throwable ex) {
					problems.add(
							new FlowValidationProblem(
									FlowValidationProblem.SeverityLevel.Error,
									FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
									FlowValidationProblem.EntityType.BlockInstance,
									getFlowElementInfo().getFlowElementID(),
									getCustomAdapterConfigProducerClassName(),
									LoggingHelpers.throwableToString(ex, true, null)));
				}
			}

			this.adapterProps = adapterProps;
			this.adapterJavaClass = adapterJavaClass;

			// Ports are collected even when the adapter properties failed, so port cardinality and
			// naming errors are still reported alongside them.
			customAdapterConfigProducer.getInputPorts(getBlockInstanceConfig(), getBlockManager().getTupleSchemaFactory(), problems).entrySet().stream()
				.forEach(ent -> inputPorts.put(ent.getKey(), new InputPort(ent.getValue())));
			
			inputPorts.validatePortCardinality(
					minimumInputPortCount,
					-1,
					DataInputOutputBlockMetaData.this.getID(),
					problems
					);
			inputPorts.validatePortNames(
					inputPortNames,
					getFlowElementInfo().getFlowElementID(),
					problems
					);
			
			customAdapterConfigProducer.getOutputPorts(getBlockInstanceConfig()).entrySet().stream()
				.forEach(ent -> outputPorts.put(ent.getKey(), new OutputPort(ent.getValue())));
			
			outputPorts.validatePortCardinality(
					minimumOutputPortCount,
					-1,
					DataInputOutputBlockMetaData.this.getID(),
					problems
					);
			outputPorts.validatePortNames(
					outputPortNames,
					getFlowElementInfo().getFlowElementID(),
					problems
					);
		}

		/**
		 * This is only valid after validate() was called.
		 */
		@Override
		public InputPortMap getInputPorts() {
			return inputPorts;
		}

		/**
		 * This is only valid after validate() was called.
		 */
		@Override
		public OutputPortMap getOutputPorts() {
			return outputPorts;
		}

		/**
		 * This is only valid after createInstanceBoxIRs() was called.
		 */
		@Override
		public BoxIr getInputBoxIR() {
			// One adapter operator carries both the input and output ports, so both getters return
			// the same IR.
			return adapterBoxIR;
		}

		/**
		 * This is only valid after createInstanceBoxIRs() was called.
		 */
		@Override
		public BoxIr getOutputBoxIR() {
			return adapterBoxIR;
		}

		/**
		 * This is only valid if the configuration was validated prior to calling this method.
		 */
		@Override
		public void createInstanceBoxIRs(
				final IRManager irMgr,
				final FlowValidationProblemList problems)
		{
			assert(irMgr != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr");
			assert(problems != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

			//
			// create/initialize the adapter operator
			//
			adapterBoxIR = irMgr.createOperatorIR(getFlowElementInfo().getFlowElementID(), "java", getFlowElementInfo());
			// The cast relies on the "java" operator kind carrying JavaParamsIr parameters.
			final JavaParamsIr params = (JavaParamsIr) adapterBoxIR.opParams().get();
			// The keys javaclass, start:state and storage-method go to typed operator parameters.
			// Every other key is passed through unchanged in the remainder map.
			for (final Map.Entry<String,String> ent : adapterProps.entrySet())
			{
				if ("javaclass".equals(ent.getKey()))
				{
					params.javaClass().set(ent.getValue());
				}
				else if ("start:state".equals(ent.getKey()))
				{
					// Boolean.valueOf yields true only for "true", ignoring case. Any other value,
					// including a typo, starts the adapter as false.
					params.startWithApp().set( Boolean.valueOf(ent.getValue()));
				}
				else if("storage-method".equals(ent.getKey())) {
					try {
						params.storageMethod().set(StorageMethod.parse(ent.getValue()));
					} catch (TypecheckException tx) {
						throw new InternalErrorException(tx);
					}
				}
				else
				{
					params.remainder().put(ent.getKey(), ent.getValue());
				}
			}
			// A class implementing neither adapter interface leaves the type as createOperatorIR
			// set it.
			if (InputAdapter.class.isAssignableFrom(adapterJavaClass))
				adapterBoxIR.type().set("inputadapter");
			else if (OutputAdapter.class.isAssignableFrom(adapterJavaClass))
				adapterBoxIR.type().set("outputadapter");

			//
			// create the adapter input ports
			//
			inputPorts.entrySet().stream()
			.forEach(ent -> 
			irMgr.addInputPort(
					adapterBoxIR, 
					ent.getKey(),			// name
					ent.getValue().getPortNumber(),	// port number
					null 					// port alias
					)
			);

			//
			// create the adapter output ports
			//
			outputPorts.entrySet().stream()
			.forEach(ent -> 
			irMgr.addOutputPort(
					adapterBoxIR, 
					ent.getKey(),				// name
					ent.getValue().getPortNumber(),	// port number
					null, 						// port alias
					String.format("out:%s_%s",	// stream name
							getFlowElementInfo().getFlowElementID(),
							ent.getKey())
					)
			);
		}

		/**
		 * This is only valid if the IR was created prior to calling this method.
		 */
		@Override
		public SchemaMap getInstanceOutputSchemas(
				final IRManager irMgr, 
				final FlowValidationProblemList problems)
		{
			assert(irMgr != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr");
			assert(problems != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

			//
			// get the output schemas for the operators of this instance
			//
			final Schema[] outputSchemas = 
					irMgr.getOutputSchemasForOperator(
							adapterBoxIR,
							FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
							FlowValidationProblem.EntityType.BlockInstance,
							adapterBoxIR.name().get(),
							problems
							);
			// A null result is passed on unchanged and no schemas are recorded for any port.
			if (outputSchemas == null)
				return null;

			final SchemaMap outputSchemaMap = new SchemaMap();
			for (final Map.Entry<String,OutputPort> ent : outputPorts.entrySet())
			{
				final String portName = ent.getKey();
				final OutputPort outputPort = ent.getValue();
				final int portNumber = outputPort.getPortNumber();
				// Port numbers are 1-based while the schema array is 0-based, so port 1 reads
				// outputSchemas[0].
				final int portIndex = portNumber - 1;
				assert(portIndex <= outputSchemas.length);
				outputSchemaMap.put(
						portName,				
						outputSchemas[portIndex]);
				// Also records the schema on the operator's output stream for the same port
				// number.
				irMgr.setStreamSchema(
						adapterBoxIR, 
						portNumber, 
						outputSchemas[portIndex]);
			}
			return outputSchemaMap;
		}
	}

	/**
	 * The custom adapter configuration producer used to generate an adapter for this input/output block
	 */
	private ICustomAdapterConfigProducer customAdapterConfigProducer;

	/**
	 * Construct a data input/output block
	 * @param id The block identifier
	 * @param config The block configuration properties
	 */
	DataInputOutputBlockMetaData(
			final String id,
			final DataInputOutputBlockMetaDataConfig config)
	{
		super(
				id,
				config);
	}
	
	/**
	 * Get the custom adapter configuration producer class name for the block.
	 * @return The custom adapter configuration producer class name for the block.
	 */
	String getCustomAdapterConfigProducerClassName() {
		return ((DataInputOutputBlockMetaDataConfig) getConfig()).getCustomAdapterConfigProducerClass();
	}

	@Override
	protected void validate(final BlockManager mgr, final FlowValidationProblemList problems) {
		super.validate(mgr, problems);
		
		//
		// load the adapter configuration producer 
		// if invalid there is no need to check the expected schema
		//
		final Class<?> clazz;
		try
		{
			// The producer class name comes from the block configuration. Every early return below
			// leaves customAdapterConfigProducer unset.
			clazz = mgr.getClassLoader().loadClass(getCustomAdapterConfigProducerClassName());
		}
		catch (ClassNotFoundException exc)
		{
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
					FlowValidationProblem.EntityType.Block,
					this.getID(),
					getCustomAdapterConfigProducerClassName(),
					MessageFormat.format(BlockMessageBundle.BLOCK_UNKNOWN_ADAPTER_CONFIG_PRODUCER_CLASS, getCustomAdapterConfigProducerClassName())
					));
			return;
		}
		if (!ICustomAdapterConfigProducer.class.isAssignableFrom(clazz))
		{
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
					FlowValidationProblem.EntityType.Block,
					this.getID(),
					getCustomAdapterConfigProducerClassName(),
					MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_ADAPTER_CONFIG_PRODUCER_CLASS, getCustomAdapterConfigProducerClassName())
					));
			return;
		}
		final Constructor<ICustomAdapterConfigProducer> ctor;
		try
		{
			// getConstructor finds only a public no-argument constructor. A producer without one
			// is reported as an invalid class.
			ctor = (Constructor<ICustomAdapterConfigProducer>)clazz.getConstructor();
		}
		catch (NoSuchMethodException exc)
		{
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
					FlowValidationProblem.EntityType.Block,
					this.getID(),
					getCustomAdapterConfigProducerClassName(),
					MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_ADAPTER_CONFIG_PRODUCER_CLASS, getCustomAdapterConfigProducerClassName())
					));
			return;
		}
		try
		{
			// Catches Throwable so that exceptions thrown by the producer's constructor, and
			// reflective access failures, become validation errors.
			customAdapterConfigProducer = ctor.newInstance();
		}
		catch (Throwable ex)
		{
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
					FlowValidationProblem.EntityType.Block,
					this.getID(),
					getCustomAdapterConfigProducerClassName(),
					LoggingHelpers.throwableToString(ex, true, null)));
			return;
		}

		//
		// see if the producer can process the block's configuration schema
		//
		if (!customAdapterConfigProducer.canProcessConfigurationsFor(getConfigurationSchema()))
		{
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInvalidConverterClass,
					FlowValidationProblem.EntityType.Block,
					this.getID(),
					getCustomAdapterConfigProducerClassName(),
					MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_ADAPTER_CONFIG_PRODUCER_SCHEMA_MISMATCH, getCustomAdapterConfigProducerClassName(), this.getConfigurationSchema())
					));
		}
	}
}
