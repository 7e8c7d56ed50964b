package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.ir.BoxIr;
import com.tibco.ep.dtm.configuration.hocon.schema.SampleGenerator;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.tibco.ep.tcs.runtime.config.BlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.TransformationConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 *
 * Abstract class for block meta-data information that holds the configuration.
 *
 *
 */
public abstract class BlockMetaData {

	/**
	 *
	 * Interface-like abstract class for the runtime state for a block instance.
	 *
	 *
	 */
	public abstract class BlockInstanceState {

		/**
		 * Create BlockInstanceState.
		 *
		 * @param blockMgr
		 *            block manager. Must not be null
		 * @param flowElementInfo
		 *            the location of the block in the flow (module, path, name). Must not be null
		 * @param blockInstanceConfig
		 *            configuration for block. May be null (an empty configuration is used)
		 */
		protected BlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo,
				Config blockInstanceConfig) {
			assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr"); //$NON-NLS-1$
			assert flowElementInfo != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
					"flowElementInfo"); //$NON-NLS-1$
			this.blockMgr = blockMgr;
			this.flowElementInfo = flowElementInfo;
			// A null configuration is replaced by an empty one, so getBlockInstanceConfig never
			// returns null and later code need not check.
			this.blockInstanceConfig = (blockInstanceConfig == null) ? ConfigFactory.empty() : blockInstanceConfig;
		}

		/**
		 * Validate instance definition.
		 *
		 * @param problems
		 *            list containing validation problems. Must not be null
		 */
		protected void validate(FlowValidationProblemList problems) {
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$
			try {
				// This reads the enclosing block's schemaNavigator, which is set only after
				// BlockMetaData.validate has succeeded, so the block-level validate must run
				// before any instance validate.
				final BlockConfigConverter configConverter = new BlockConfigConverter(schemaNavigator, this.blockInstanceConfig, getTransformationExpressions());
				this.exprEval = new BlockConfigExprEval(this.flowElementInfo, this.blockInstanceConfig, configConverter);
			} catch (TCSRuntimeException e) {
				// A failed build leaves no evaluator. getExprEval then returns null, and
				// evaluateTransformation must not be called on this instance.
				this.exprEval = null;
				problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, FlowValidationProblem.ProblemType.BlockInvalidConfigSchema,
						FlowValidationProblem.EntityType.Block,
						getID(), getConfigurationSchema(),
						LoggingHelpers.throwableToString(e, true, null)));
			}
		}

		/**
		 * Get the flow element info for block instance.
		 *
		 * @return the location of the block in the flow (module, path, name).
		 *         No null result
		 */
		public FlowElementInfo getFlowElementInfo() {
			return flowElementInfo;
		}

		/**
		 * Get the block manager for the instance state.
		 *
		 * @return the block manager. No null result
		 */
		protected BlockManager getBlockManager() {
			return this.blockMgr;
		}

		/**
		 * Get the configuration for the block instance.
		 *
		 * @return the configuration for instance. No null result
		 */
		public Config getBlockInstanceConfig() {
			return this.blockInstanceConfig;
		}

		/**
		 * Get the block configuration expression evaluator.
		 *
		 * @return the expression evaluator. May be null
		 */
		protected BlockConfigExprEval getExprEval() {
			return this.exprEval;
		}
		/**
		 *
		 * Validate config value type.
		 *
		 * @param type
		 *            HOCON config value type. Must not be null
		 * @param fieldName
		 *            identification of location of problem (for error messages). Must not be null
		 * @param problems
		 *            problem the list that should be updated with any problems.  Must not be null
		 * @return true iff target type is primitive type supported
		 */
		protected boolean checkPrimitiveResultType(final ConfigValueType type, final String fieldName, final FlowValidationProblemList problems) {
			assert type != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "type"); //$NON-NLS-1$
			assert fieldName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "fieldName"); //$NON-NLS-1$
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$
			// Only scalar HOCON types are accepted. OBJECT, LIST and NULL fall to the default
			// branch, which records an error naming the allowed types and returns false.
			switch (type) {
			case STRING:
				return true;
			case BOOLEAN:
				return true;
			case NUMBER:
				return true;
			default: {
				problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, FlowValidationProblem.ProblemType.BlockInvalidTransformResultType,
						FlowValidationProblem.EntityType.Block, getID(),
						fieldName,
						MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_TRANSFORM_RESULT_TYPE, fieldName,
								type, Arrays.asList(ConfigValueType.BOOLEAN, ConfigValueType.NUMBER, ConfigValueType.STRING))));
				return false;
			}
			}
		}

		/**
		 * Get input ports for block instances.
		 *
		 * @return map containing port name key and input port value
		 */
		public abstract InputPortMap getInputPorts();

		/**
		 * Get output ports for block instances.
		 *
		 * @return map containing port name key and output port value
		 */
		public abstract OutputPortMap getOutputPorts();

		/**
		 * Get the input IR for the input port.
		 *
		 * @return the input port for the box IR
		 */
		public abstract BoxIr getInputBoxIR();

		/**
		 * Get the output IR for the output port.
		 *
		 * @return the output port for the box IR
		 */
		public abstract BoxIr getOutputBoxIR();

		/**
		 * Generate the internal IRs for the instance.
		 *
		 * @param irManager
		 *            IR manager. Must not be null
		 * @param problems
		 *            list containing validation problems. Must not be null
		 */
		public abstract void createInstanceBoxIRs(IRManager irManager, FlowValidationProblemList problems);

		/**
		 * Generate the output schemas for the instance.
		 *
		 * @param irManager
		 *            IR manager. Must not be null
		 * @param problems
		 *            list containing validation problems. Must not be null
		 * @return map containing port name key and output schema value
		 */
		public abstract SchemaMap getInstanceOutputSchemas(IRManager irManager, FlowValidationProblemList problems);

		/**
		 * Evaluate a block transformation against current config.
		 *
		 * @param transformationConfig
		 *            transform definition. Must not be null
		 * @param problems
		 *            problem list to update. Must not be null
		 * @return value for transformation (null if problem)
		 */
		protected ConfigValue evaluateTransformation(TransformationConfig transformationConfig, FlowValidationProblemList problems) {
			assert transformationConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "transformation"); //$NON-NLS-1$
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$
			try {
				// exprEval is dereferenced without a check. Callers must only evaluate after
				// validate has left a non-null evaluator.
				return exprEval.evaluate(transformationConfig.getExpression());
			} catch (TCSRuntimeException e) {
				// The wrapper puts the field name into the message. The problem entry records the
				// full throwable text, including the cause.
				TCSRuntimeException wrapper = new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_INVALID_TRANSFORM_EXPR,
						transformationConfig.getFieldName()), e);
				problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, FlowValidationProblem.ProblemType.BlockInvalidTransform,
						FlowValidationProblem.EntityType.Block, getID(),
						transformationConfig.getFieldName(),
						LoggingHelpers.throwableToString(wrapper, true, null)));
				// A null result means a problem was recorded, so callers must check for null
				// before using the value.
				return null;
			}
		}

		private final BlockManager blockMgr;
		private final FlowElementInfo flowElementInfo;
		private final Config blockInstanceConfig;
		/**
		 * Not final: validate assigns it. It stays null until validate succeeds and is reset to
		 * null when validate fails.
		 */
		private BlockConfigExprEval exprEval;
	}

	/**
	 * Create BlockMetaData.
	 *
	 * @param id
	 *            block id. Must not be null
	 * @param config
	 *            configuration for block. Must not be null
	 */
	 BlockMetaData(String id, BlockMetaDataConfig config) {
		assert id != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "id"); //$NON-NLS-1$
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockInstanceConfig"); //$NON-NLS-1$

		this.config = config;
		this.id = id;
	}

	/**
	 * Returns the configuration for block.
	 *
	 * @return the block configuration
	 */
	protected BlockMetaDataConfig getConfig() {
		return this.config;
	}

	/**
	 * Return id for block.
	 *
	 * @return the block id. No null result
	 */
	public String getID() {
		return this.id;
	}

	/**
	 * Return configuration schema for block type.
	 *
	 * @return the schema . No null result
	 */
	protected String getConfigurationSchema() {
		return this.getConfig().getConfigurationSchema();
	}

	/**
	 * Return schema navigator for block.
	 *
	 * @return the schema navigator. Null until successfully validated
	 */
	public SchemaNavigator getSchemaNavigator() {
		return this.schemaNavigator;
	}

	/**
	 * Return root schema reference.
	 *
	 * @return the root schema reference. Null until successfully validated
	 */
	protected SchemaReference getRootSchemaReference() {
		return this.rootSchemaReference;
	}

	/**
	 * Return default block instance config for block.
	 *
	 * @return block instance config. Null until successfully validated
	 */
	public Config getDefaultBlockInstanceConfig() {
		return this.defaultBlockInstanceConfig;
	}

	/**
	 * Validate definition.
	 *
	 * @param mgr
	 *            block manager. Must not be null
	 * @param problems
	 *            list containing validation problems. Must not be null
	 */
	protected void validate(BlockManager mgr, FlowValidationProblemList problems) {
		assert mgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "mgr"); //$NON-NLS-1$
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$

		try {
			// The schema is built from the block type's configuration schema text. If this throws,
			// schemaNavigator keeps its previous value, which is null the first time.
			this.schemaNavigator = new SchemaNavigator(new SchemaReference(getConfigurationSchema()), mgr.getSchemaValidator(), null);
		} catch (ValidationProblemList.ConfigValidationException e) {
			// Each schema problem is copied across. Every severity other than Error becomes a
			// Warning, so only real errors fail the flow.
			e.getProblems().stream().forEach(p -> {
				problems.add(new FlowValidationProblem(p.getSeverityLevel() == ValidationProblem.SeverityLevel.Error ? FlowValidationProblem.SeverityLevel.Error : FlowValidationProblem.SeverityLevel.Warning, FlowValidationProblem.ProblemType.BlockInvalidConfigSchema,
						FlowValidationProblem.EntityType.Block, getID(), p.getOrigin().toString(), p.getDescription()));
			});
			// Returning early leaves rootSchemaReference and defaultBlockInstanceConfig unset.
			// That is why their getters document null until validation succeeds.
			return;
		} catch (ValidationException e) {
			problems.add(new FlowValidationProblem(FlowValidationProblem.SeverityLevel.Error, FlowValidationProblem.ProblemType.BlockInvalidConfigSchema,
					FlowValidationProblem.EntityType.Block,
					getID(), getConfigurationSchema(),
					LoggingHelpers.throwableToString(e, true, null)));
			return;
		}
		// This must follow the successful construction above, because it reads the navigator just
		// assigned.
		this.rootSchemaReference = this.schemaNavigator.getRootSchema().getRootSchemaReference();

		// DEFAULT_ONLY means the result holds only values that have defaults in the schema, not a
		// full sample.
		this.defaultBlockInstanceConfig = new SampleGenerator(schemaNavigator, null).getSampleConfig(SampleGenerator.GenerateBehavior.DEFAULT_ONLY);
	}

	@Override
	public String toString() {
		return this.id;
	}

	@Override
	public boolean equals(Object block) {
		if (this == block) {
			return true;
		}
		if (!(block instanceof BlockMetaData)) {
			return false;
		}
		// Equality uses the id alone, so blocks of different subclasses with the same id are
		// equal. hashCode matches this by hashing the same id.
		return Objects.equals(this.id, ((BlockMetaData) block).id);
	}

	@Override
	public int hashCode() {
		// id is asserted non-null in the constructor. Without assertions enabled, a null id would
		// make this throw.
		return id.hashCode();
	}

	/**
	 * Return type for block.
	 *
	 * @return the block type. No null result
	 */
	public abstract String getType();

	/**
	 * Get set of transform values that must be evaluated for configuration.
	 *
	 * @return set of values. Empty result is possible. Null result if error occurs
	 */
	protected Set<String> getTransformationExpressions() {
		// Returns a new empty set on each call. Subclasses override this to supply the expressions
		// their configuration needs.
		return new HashSet<String>();
	}

	/**
	 * Create instance state through factory.
	 *
	 *
	 * @param blockMgr
	 *            block manager. Must not be null
	 * @param flowElementInfo
	 *            the location of the block in the flow (module, path, name). Must not be null
	 * @param inputPortNames
	 *            set of block's input port names. To be used only when creating output schemas. Must not be null
	 * @param outputPortNames
	 *            set of block's output port names. To be used only when creating output schemas. Must not be null
	 * @param blockConfig
	 *            raw configuration for block. May be null
	 * @param problems
	 *            the list containing any validation problems. Must not be null
	 * @return the created instance state (null if unable to create)
	 */
	public abstract BlockInstanceState createBlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Set<String> inputPortNames, Set<String> outputPortNames,
			final Config blockConfig, FlowValidationProblemList problems);

	private final String id;
	private final BlockMetaDataConfig config;
	private SchemaNavigator schemaNavigator;
	private SchemaReference rootSchemaReference;
	private Config defaultBlockInstanceConfig;
}
