/*
 * Creates block instances by handing the work to a parent block, found by ID, after optionally
 * rewriting the parent's configuration. validate() looks up and stores the parent, and
 * createBlockInstanceState asserts that it is set, so validate must run first. When parent
 * transformations are configured, the parent's default configuration is taken as a base and each
 * evaluated transformation is written into it. The result is checked against the parent's schema
 * and then passed to the parent's createBlockInstanceState. Without transformations, the instance
 * configuration goes to the parent unchanged, and validate instead requires both blocks to have
 * equal configuration schemas.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.ir.BoxIr;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblemList;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.DependentBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.TransformationConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Block metadata type that represents a block that depends on another block
 * within the runtime to function.
 */
final class DependentBlockMetaData extends BlockMetaData {
    /**
     * Parent block - need this during block instance creation to pass along
     * dependencies
     */
    private BlockMetaData parentBlock;

    /**
     * Holds this block's instance configuration only so that it can be validated and its
     * transformation expressions evaluated. It has no ports or IR of its own: every getter returns
     * null and createInstanceBoxIRs does nothing. createBlockInstanceState only uses it as a local
     * and never returns it.
     */
    private class DependentBlockInstanceState extends BlockInstanceState {

        private DependentBlockInstanceState( BlockManager blockMgr, FlowElementInfo flowElementInfo, Config blockInstanceConfig ) {
            super( blockMgr, flowElementInfo, blockInstanceConfig );
        }

        @Override
        public InputPortMap getInputPorts() {
            return null;
        }

        @Override
        public OutputPortMap getOutputPorts() {
            return null;
        }

        @Override
        public BoxIr getInputBoxIR() {
            return null;
        }

        @Override
        public BoxIr getOutputBoxIR() {
            return null;
        }

        @Override
        public void createInstanceBoxIRs( IRManager irMgr, FlowValidationProblemList problems ) {}

        @Override
        public SchemaMap getInstanceOutputSchemas( IRManager irMgr, FlowValidationProblemList problems ) {
            return null;
        }
    }

    /**
     * Creates a new block definition that depends on a parent block within the
     * server to function
     * 
     * @param id
     *            ID string of the block
     * @param config
     *            config object defining the block's properties
     */
    DependentBlockMetaData( String id, DependentBlockMetaDataConfig config ) {
        super( id, config );
    }

    /**
     * The cast expects getConfig() to hold the DependentBlockMetaDataConfig that was given to the
     * constructor.
     */
    String getParentBlockID() {
        return ((DependentBlockMetaDataConfig) getConfig()).getParentBlockID();
    }
    
    /**
     * May be null or empty, and callers test for both before treating the list as present.
     */
    List<TransformationConfig> getParentConfigurationTransformations() {
        return ((DependentBlockMetaDataConfig) getConfig()).getParentConfigurationTransformations();
    }
    
    @Override
    protected Set<String> getTransformationExpressions() {
        // Adds the parent transformation expressions to the set returned by the superclass, so
        // that set must accept additions.
        Set<String> exprs = super.getTransformationExpressions();
        List<TransformationConfig> parentTransformations = getParentConfigurationTransformations();
        if (parentTransformations != null) {
            for ( TransformationConfig parentTransformation : parentTransformations ) {
                exprs.add( parentTransformation.getExpression() );
            }
        }

        return exprs;
    }

    /**
     * Stays null until validate() has stored the result of the manager lookup.
     */
    public BlockMetaData getParentBlock() {
        return parentBlock;
    }

    @Override
    protected void validate( BlockManager mgr, FlowValidationProblemList problems ) {
        super.validate( mgr, problems );

        // check if parent is valid
        this.parentBlock = mgr.getBlock( getParentBlockID() );

        // With transformations, each target field must exist in the parent's schema. If the parent
        // or its schema navigator is null, no field check is done.
        List<TransformationConfig> parentTransformations = getParentConfigurationTransformations();
        if ( parentTransformations != null && parentTransformations.size() != 0 ) {
            // If there are transformations, need to check that each field
            // exist in parent's schema
            if ( this.parentBlock != null && this.parentBlock.getSchemaNavigator() != null ) {
                for ( TransformationConfig t : parentTransformations ) {
                    // Each unknown field adds its own error. For example, two transformations that
                    // both target a path the parent schema lacks produce two errors, each naming
                    // the parent's root schema reference.
                    if ( this.parentBlock.getSchemaNavigator().getSchemaForPath( t.getFieldName() ) == null ) {
                        problems.add( new FlowValidationProblem( FlowValidationProblem.SeverityLevel.Error,
                                FlowValidationProblem.ProblemType.BlockInvalidTransformParentField, FlowValidationProblem.EntityType.Block, getID(),
                                t.getFieldName(), MessageFormat.format( BlockMessageBundle.BLOCK_INVALID_PARENT_TRANSFORM_FIELD, t.getFieldName(),
                                        this.parentBlock.getRootSchemaReference() ) ) );
                    }
                }
            }
        } else if ( this.parentBlock != null && !this.parentBlock.getConfigurationSchema().equals( getConfigurationSchema() ) ) {
            // Without transformations the instance configuration is passed to the parent as it is,
            // so both blocks must declare the same configuration schema.
            problems.add( new FlowValidationProblem( FlowValidationProblem.SeverityLevel.Error,
                    FlowValidationProblem.ProblemType.BlockInvalidConfigSchema, FlowValidationProblem.EntityType.Block, getID(), null,
                    MessageFormat.format( BlockMessageBundle.BLOCK_MISMATCHED_CONFIG_SCHEMA, getConfigurationSchema(),
                            this.parentBlock.getConfigurationSchema() ) ) );
        }

    }

    @Override
    public String getType() {
        return DependentBlockMetaDataConfig.DEPENDENT_TYPE;
    }

    @Override
    public BlockInstanceState createBlockInstanceState( BlockManager blockMgr, FlowElementInfo flowElementInfo, Set<String> inputPortNames,
            Set<String> outputPortNames, Config blockInstanceConfig, FlowValidationProblemList problems ) {
        assert blockMgr != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr" );
        assert flowElementInfo != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "flowInfo" );
        assert inputPortNames != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames" );
        assert outputPortNames != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames" );
        assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" );
        // Set by validate(), so createBlockInstanceState must not be called before validate().
        assert parentBlock != null;

        List<TransformationConfig> parentTransformations = getParentConfigurationTransformations();

        // Need to validate any transformations first
        int startProblemCount = problems.getErrorCount();
        // To get the parent config, need to apply transformations
        if ( parentTransformations != null && parentTransformations.size() != 0 ) {
            // Validating the temporary state checks this block's own instance configuration.
            // Errors are counted against startProblemCount, so problems already in the list do not
            // stop creation.
            BlockInstanceState dependentBlockState = new DependentBlockInstanceState( blockMgr, flowElementInfo, blockInstanceConfig );
            dependentBlockState.validate( problems );

            // Don't proceed if we have any errors
            if ( startProblemCount != problems.getErrorCount() ) {
                return null;
            }

            // Start from the parent's default configuration if there are transformations
            Map<String, ? extends Object> asMap = parentBlock.getDefaultBlockInstanceConfig().root().unwrapped();
            // Rebuilds the parent's default configuration from its unwrapped map, with an origin
            // description naming the flow element ID.
            Config parentConfig = ConfigValueFactory.fromMap( asMap,
                    MessageFormat.format( BlockMessageBundle.BLOCK_INSTANCE_HOCON_CONFIG_SOURCE_DESC, flowElementInfo.getFlowElementID() ) )
                    .toConfig();

            // Determine configuration parameters for parent - apply
            // transformations if necessary
            for ( TransformationConfig parentConfigurationTransformation : parentTransformations ) {
                ConfigValue res;

                // evaluation functions return a null ConfigValue if there is a
                // problem
                if ( ( res = dependentBlockState.evaluateTransformation( parentConfigurationTransformation, problems ) ) != null ) {
                    // Transformations apply in list order. An empty field name replaces the whole
                    // configuration, which discards the defaults and any earlier results. For
                    // example, ["" → {x:1}, "y" → 2] gives {x:1, y:2}, while the reverse order
                    // gives {x:1}.
                    if ( parentConfigurationTransformation.getFieldName().length() == 0 ) {
                        // If the field name is empty, res holds the entire
                        // root object that will be used as the parent block's
                        // configuration
                        parentConfig = ((ConfigObject) res).toConfig();
                    } else {
                        // A null result skips the field and leaves the default value in place. The
                        // error-count check after the loop then stops creation for any error that
                        // evaluation added.
                        parentConfig = parentConfig.withValue( parentConfigurationTransformation.getFieldName(), res );
                    }
                }
            }

            // Don't proceed if we have any errors
            if ( startProblemCount != problems.getErrorCount() ) {
                return null;
            }

            // Validate the config against the parent block's configuration schema
            ValidationProblemList schemaValidatorProblems = blockMgr.getSchemaValidator().validate( parentConfig, parentBlock.getRootSchemaReference() );
            // Reports one summary error and then one error per schema problem, using the problem's
            // origin as the field. For example, two schema problems add three entries.
            if ( schemaValidatorProblems.getErrorCount() > 0 ) {
                problems.add( new FlowValidationProblem( FlowValidationProblem.SeverityLevel.Error,
                        FlowValidationProblem.ProblemType.BlockInvalidTransform, FlowValidationProblem.EntityType.Block, getID(), null,
                        BlockMessageBundle.BLOCK_INCOMPLETE_TRANSFORMS ) );
                schemaValidatorProblems.stream().forEach( p -> problems.add( new FlowValidationProblem( FlowValidationProblem.SeverityLevel.Error,
                        FlowValidationProblem.ProblemType.BlockInvalidTransform, FlowValidationProblem.EntityType.Block, getID(), p.getOrigin()
                                .toString(),
                        p.getDescription() ) ) );
                return null;
            }
            // Continue after setting up parent config
            return parentBlock.createBlockInstanceState( blockMgr, flowElementInfo, inputPortNames, outputPortNames, parentConfig, problems );
        }

        // In this case validate() has already compared the two configuration schemas.
        return parentBlock.createBlockInstanceState( blockMgr, flowElementInfo, inputPortNames, outputPortNames, blockInstanceConfig, problems );
    }
}
