/*
 * Builds the per-instance state for a flow's error input. Creating an instance validates its
 * configuration, numbers the configured output ports from 1, records an optional match schema for
 * each, and adds DefaultOutput as the last port. createInstanceBoxIRs then builds an error-input
 * stream that feeds a Java operator running ErrorInputEnricher. That operator has one output per
 * port and receives the flow ID and the match schemas as parameters. getInstanceOutputSchemas
 * reads both IRs, so it must follow createInstanceBoxIRs, and it maps each operator output schema
 * back to its port name by port number.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Schema;
import com.streambase.sb.ir.BoxIr;
import com.streambase.sb.ir.ErrorInputStreamIr;
import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.parameters.JavaParamsIr;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.ErrorInputBlockMetaDataConfig;
import com.tibco.ep.tcs.runtime.config.TupleSchemaFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Block metadata type that represents the error input to a fragment runtime.
 */
final class ErrorInputBlockMetaData extends BlockMetaData {

    // Config keys of interest

    static final String OUTPUT_PORTS_KEY = "outputPorts";

    /**
     * When a port config omits this key, the port is treated as required (the default is true).
     */
    static final String REQUIRED_KEY = "required";

    /**
     * Read by the tuple schema factory from each port's config.
     */
    static final String MATCH_SCHEMA_KEY = "matchesOriginalTupleSchema";

    // Default output port name

    static final String DEFAULT_OUTPUT_PORT_NAME = "DefaultOutput";

    /**
     * Error input block instance state.
     */
    final class ErrorInputBlockInstanceState extends BlockInstanceState {

        /**
         * Entry i belongs to the port numbered i + 1. An entry is null when the port has no usable
         * match schema, which keeps the indexes aligned. DefaultOutput has no entry.
         */
        private final List<String> matchSchemas = new ArrayList<>();

        /**
         * Null until createInstanceBoxIRs runs; getInputBoxIR returns it.
         */
        private ErrorInputStreamIr errorInputStreamIR;

        /**
         * Null until createInstanceBoxIRs runs; getOutputBoxIR returns it.
         */
        private OperatorIr enricherOpIR;

        /**
         * Never filled, so the block has no input ports.
         */
        private final InputPortMap inputPorts = new InputPortMap();

        private final OutputPortMap outputPorts = new OutputPortMap();

        /**
         * Creates a new instance of an error input block.
         *
         * @param blockMgr
         *            block manager for this metadata (required, not null)
         *
         * @param flowElementInfo
         *            metadata for the flow element instantiating this block (required, not null)
         *
         * @param blockInstanceConfig
         *            configuration for this instance of the error input block (required, not null)
         */
        protected ErrorInputBlockInstanceState( BlockManager blockMgr, FlowElementInfo flowElementInfo, Config blockInstanceConfig ) {
            super( blockMgr, flowElementInfo, blockInstanceConfig );
        }

        /*
         * Validates the instance configuration and builds the input and output port maps.
         */
        protected void validate( Set<String> inputPortNames, Set<String> outputPortNames, FlowValidationProblemList problems ) {

            assert inputPortNames != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames" );
            assert outputPortNames != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames" );
            assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" );

            // validate configuration against schema
            super.validate( problems );

            // We have no input ports so this is probably a pointless check
            inputPorts.validatePortNames( inputPortNames, getFlowElementInfo().getFlowElementID(), problems );

            // Create the position-specific output ports and the
            // matching schema for each one

            int currentPort = 1;

            // Without an outputPorts object, DefaultOutput is the only port and gets number 1.
            if ( getBlockInstanceConfig().hasPath( OUTPUT_PORTS_KEY ) ) {
                // Port numbers follow the order in which the entry set yields the ports. For
                // example, {A:{}, B:{required:false}} gives A=1, B=2 and DefaultOutput=3, with two
                // matchSchemas entries.
                for ( Map.Entry<String, ConfigValue> ent : getBlockInstanceConfig().getObject( OUTPUT_PORTS_KEY ).entrySet() ) {

                    String portName = ent.getKey();
                    // Each port's value must be an object, otherwise the cast throws
                    // ClassCastException.
                    Config portConfig = ((ConfigObject) ent.getValue()).toConfig();
                    boolean required = ConfigUtils.getBoolean( portConfig, REQUIRED_KEY, true );

                    outputPorts.put( portName, new OutputPort( currentPort, null, required ) );
                    Schema matchSchema = getBlockManager().getTupleSchemaFactory().createSchema( portConfig, MATCH_SCHEMA_KEY, problems );
                    // Adds null when no schema was created, so the list stays aligned with port
                    // numbers.
                    matchSchemas.add( matchSchema == null ? null : TupleSchemaFactory.toSchemaXML( matchSchema ) );

                    currentPort += 1;
                }
            }

            // Create the default stream

            outputPorts.put( DEFAULT_OUTPUT_PORT_NAME, new OutputPort( currentPort, null, true ) );

            // We at least match the ones provided in the instance, and possibly
            // a default with no schema requirements

            outputPorts.validatePortNames( outputPortNames, getFlowElementInfo().getFlowElementID(), problems );
        }

        /*
         * @see com.tibco.ep.tcs.runtime.block.BlockMetaData.BlockInstanceState#getInputPorts()
         */
        @Override
        public InputPortMap getInputPorts() {
            return inputPorts;
        }

        /*
         * @see com.tibco.ep.tcs.runtime.block.BlockMetaData.BlockInstanceState#getOutputPorts()
         */
        @Override
        public OutputPortMap getOutputPorts() {
            return outputPorts;
        }

        /*
         * @see com.tibco.ep.tcs.runtime.block.BlockMetaData.BlockInstanceState#getInputBoxIR()
         */
        @Override
        public BoxIr getInputBoxIR() {
            return errorInputStreamIR;
        }

        /*
         * @see com.tibco.ep.tcs.runtime.block.BlockMetaData.BlockInstanceState#getOutputBoxIR()
         */
        @Override
        public BoxIr getOutputBoxIR() {
            return enricherOpIR;
        }

        /*
         * @see com.tibco.ep.tcs.runtime.block.BlockMetaData.BlockInstanceState#createInstanceBoxIRs(
         * com.tibco.ep.tcs.runtime.block.IRManager, com.tibco.ep.tcs.runtime.FlowValidationProblemList)
         */
        @Override
        public void createInstanceBoxIRs( IRManager irMgr, FlowValidationProblemList problems ) {

            // Must run after validate(), because it iterates the output ports and match schemas
            // that validate built.
            assert irMgr != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr" );
            assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" );

            errorInputStreamIR = irMgr.createErrorInputStreamIR( getFlowElementInfo().getFlowElementID(), getFlowElementInfo() );
            // The operator is named after the flow element ID with an "_enricher" suffix and is
            // created as a java operator, which the params cast below depends on.
            enricherOpIR = irMgr.createOperatorIR( String.format( "%s_enricher", getFlowElementInfo().getFlowElementID() ), "java", getFlowElementInfo() );

            // Input port 1 is the port that connectIRs later links to the error input stream.
            irMgr.addInputPort( enricherOpIR, null, 1, null );

            for ( Map.Entry<String, OutputPort> ent : outputPorts.entrySet() ) {
                // Adds one output per port, including DefaultOutput, at the same port number. Each
                // stream is named "out:<operator name>_<port name>".
                irMgr.addOutputPort( enricherOpIR, ent.getKey(), ent.getValue().getPortNumber(), null,
                        String.format( "out:%s_%s", enricherOpIR.name().get(), ent.getKey() ) );
            }

            // The cast relies on the operator having been created as a java operator above.
            JavaParamsIr params = (JavaParamsIr) enricherOpIR.opParams().get();
            params.javaClass().set( ErrorInputEnricher.class.getName() );
            params.startWithApp().set( Boolean.TRUE );
            params.remainder().put( "flowID", getFlowElementInfo().getFlowID() );

            for ( int i = 0; i < matchSchemas.size(); ++i ) {
                // Parameters are named matchSchemas.0, matchSchemas.1 and so on, one per index,
                // matching port number minus one.
                params.remainder().put( "matchSchemas." + i, matchSchemas.get( i ) );
            }

            FlowValidationProblemList internalProblems = new FlowValidationProblemList();
            // Connects port 1 of the stream to port 1 of the enricher. Failure is gathered in a
            // separate list and thrown as InternalErrorException rather than reported to the
            // caller.
            if ( !irMgr.connectIRs( getFlowElementInfo().getFlowElementID(), errorInputStreamIR, 1, enricherOpIR, 1, internalProblems ) ) {
                throw new InternalErrorException( internalProblems.toString() );
            }
        }

        /*
         * @see com.tibco.ep.tcs.runtime.block.BlockMetaData.BlockInstanceState#getInstanceOutputSchemas
         * ( com.tibco.ep.tcs.runtime.block.IRManager, com.tibco.ep.tcs.runtime.FlowValidationProblemList)
         */
        @Override
        public SchemaMap getInstanceOutputSchemas( IRManager irMgr, FlowValidationProblemList problems ) {
            // Requires createInstanceBoxIRs to have set both IRs.
            assert irMgr != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "runtimeEnv" );
            assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" );

            // The return value is not used; the call comes before the operator's schemas are
            // requested.
            irMgr.getOutputSchemaForErrorInputStream( errorInputStreamIR );

            Schema[] outputSchemas = irMgr.getOutputSchemasForOperator( enricherOpIR, FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
                    FlowValidationProblem.EntityType.BlockInstance, errorInputStreamIR.name().get(), problems );

            // Null when the operator's schemas could not be determined; problems receives any
            // errors the lookup reports.
            if ( outputSchemas == null ) {
                return null;
            }
            SchemaMap outputSchemaMap = new SchemaMap();

            for ( Map.Entry<String, OutputPort> ent : outputPorts.entrySet() ) {

                String portName = ent.getKey();
                OutputPort outputPort = ent.getValue();
                int portNumber = outputPort.getPortNumber();
                // Port numbers start at 1 and the array starts at 0, so port 3 reads
                // outputSchemas[2].
                int portIndex = portNumber - 1;

                assert portIndex < outputSchemas.length;

                outputSchemaMap.put( portName, outputSchemas[portIndex] );
                // Also records the schema on the operator's output stream for that port.
                irMgr.setStreamSchema( enricherOpIR, portNumber, outputSchemas[portIndex] );
            }

            return outputSchemaMap;
        }
    }

    /**
     * Create a new Error Input Block definition.
     * 
     * @param id
     *            ID string of the block
     * @param config
     *            config object defining the block's properties
     */
    ErrorInputBlockMetaData( String id, ErrorInputBlockMetaDataConfig config ) {
        super( id, config );
    }

    /*
     * @see com.tibco.ep.tcs.runtime.block.BlockMetaData#getType()
     */
    @Override
    public String getType() {
        return ErrorInputBlockMetaDataConfig.ERROR_INPUT_TYPE;
    }

    /*
     * @see com.tibco.ep.tcs.runtime.block.BlockMetaData#createBlockInstanceState
     */
    @Override
    public BlockInstanceState createBlockInstanceState( BlockManager blockMgr, FlowElementInfo flowElementInfo, Set<String> inputPortNames,
            Set<String> outputPortNames, Config blockInstanceConfig, FlowValidationProblemList problems ) {

        // Returns the state only if validation added no errors.
        assert blockMgr != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr" );
        assert flowElementInfo != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "flowElementInfo" );
        assert inputPortNames != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames" );
        assert outputPortNames != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames" );
        assert problems != null : MessageFormat.format( RuntimeMessageBundle.TCS_NULL_VALUE, "problems" );

        ErrorInputBlockInstanceState state = new ErrorInputBlockInstanceState( blockMgr, flowElementInfo, blockInstanceConfig );

        int startProblemCount = problems.getErrorCount();

        state.validate( inputPortNames, outputPortNames, problems );

        // Compares error counts before and after validation, so errors already in the list do not
        // cause a null result.
        return (startProblemCount != problems.getErrorCount()) ? null : state;
    }

}
