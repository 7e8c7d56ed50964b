package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.ir.BoxIr;
import com.streambase.sb.ir.ErrorOutputStreamIr;
import com.streambase.sb.ir.OperatorIr;
import com.streambase.sb.ir.parameters.JavaParamsIr;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.ErrorOutputBlockMetaDataConfig;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;

/**
 * Represents the meta data for an error output block.
 *
 */
final class ErrorOutputBlockMetaData extends BlockMetaData {

    // ////////////////////////////////////////////////////////////////////////////////////
    // NESTED CLASSES
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Represents the parsed configuration and validated state of an error output block instance.
     */
    @SuppressWarnings("synthetic-access")
    final class ErrorOutputBlockInstanceState extends BlockInstanceState
    {
        // the following fields are set in createInstanceBoxIRs()
        private ErrorOutputStreamIr errorOutputStreamIR;
        /**
         * diminisherOpIR is the input box and errorOutputStreamIR the output box. Both stay null
         * until createInstanceBoxIRs runs.
         */
        private OperatorIr diminisherOpIR;
        private final InputPortMap inputPorts = new InputPortMap();
        @SuppressWarnings("synthetic-access")
        private final OutputPortMap outputPorts = new OutputPortMap();

        /**
         * Constructs the block instance state. Does no other validation, such as
         * checking port names; use
         * {@link #validate(Set, Set, FlowValidationProblemList)} for this.
         *
         * @param blockMgr the block manager.
         * @param flowElementInfo the labels, descriptions and IDs of the block in the flow file.
         * @param blockInstanceConfig the configuration that defines the block instance.
         */
        protected ErrorOutputBlockInstanceState(
                BlockManager blockMgr,
                FlowElementInfo flowElementInfo,
                Config blockInstanceConfig)
        {
           super(blockMgr, flowElementInfo, blockInstanceConfig);
        }

        protected
        void validate(Set<String> inputPortNames, Set<String> outputPortNames,
                FlowValidationProblemList problems)
        {
           // These checks run only when assertions are enabled.
           assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames"); //$NON-NLS-1$
           assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames"); //$NON-NLS-1$
           assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$

           super.validate(problems);

           // The expected port coming in from the .error stream of any producer,
           // put into the map using the port's name from the block metadata.
           inputPorts.put(STREAM_PORT_NAME, new InputPort(1, null, true, null));
           // Port names used in the flow must be exactly those in the map. The single expected
           // input is STREAM_PORT_NAME on port 1.
           inputPorts.validatePortNames(inputPortNames,
                   getFlowElementInfo().getFlowElementID(), problems);

           // No output ports are defined in the map.
           outputPorts.validatePortNames(outputPortNames,
                   getFlowElementInfo().getFlowElementID(), problems);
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

        @Override
        public BoxIr getInputBoxIR()
        {
           // This is null until createInstanceBoxIRs has run.
           return diminisherOpIR;
        }

        @Override
        public BoxIr getOutputBoxIR()
        {
           return errorOutputStreamIR;
        }

        @Override
        public
        void createInstanceBoxIRs(IRManager irMgr, FlowValidationProblemList problems)
        {
           assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr"); //$NON-NLS-1$
           assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$

           // create and populate the operator for diminishing the original tuple
           diminisherOpIR = irMgr.createOperatorIR(String.format("%s_diminisher", getFlowElementInfo().getFlowElementID()), "java", getFlowElementInfo());
           // Every port in inputPorts becomes an input of the diminisher, and validate has put
           // exactly one there.
           for (Map.Entry<String, InputPort> ent : inputPorts.entrySet())
              irMgr.addInputPort(diminisherOpIR, ent.getKey(), ent.getValue().getPortNumber(), null);
           // Output port 1 is named "out:<operator name>_1". Port 1 is the one connectIRs links
           // below.
           irMgr.addOutputPort(diminisherOpIR, null, 1, null, String.format("out:%s_1", diminisherOpIR.name().get()));
           JavaParamsIr params = (JavaParamsIr) diminisherOpIR.opParams().get();
           // ErrorOutputDiminisher's typecheck rejects any input schema that is not an enriched
           // error tuple schema.
           params.javaClass().set(ErrorOutputDiminisher.class.getName());
           // startWithApp is set so the operator starts with the application.
           params.startWithApp().set(Boolean.TRUE);

           // create the corresponding error output stream box
           errorOutputStreamIR = irMgr.createErrorOutputStreamIR(getFlowElementInfo().getFlowElementID(),
                   getFlowElementInfo());

           // connect the diminisher to the error stream
           FlowValidationProblemList internalProblems = new FlowValidationProblemList();
           if ( ! irMgr.connectIRs(getFlowElementInfo().getFlowElementID(),
                 diminisherOpIR, 1, errorOutputStreamIR, 1, internalProblems) )
           {
              // programming error
              throw new InternalErrorException(internalProblems.toString());
           }
        }

        @Override
        public SchemaMap getInstanceOutputSchemas(IRManager irMgr, FlowValidationProblemList problems)
        {
           assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr"); //$NON-NLS-1$
           assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$

           // double-check schemas (should be done on producer side)
           irMgr.getOutputSchemasForOperator(diminisherOpIR,
                   FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
                   FlowValidationProblem.EntityType.BlockInstance,
                   diminisherOpIR.name().get(), problems);

           // The block has no output ports, so an empty map is returned. The schema check above
           // can only add problems.
           return new SchemaMap();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // ////////////////////////////////////////////////////////////////////////////////////

    // Name of the single input port of the error output block.
    static final String STREAM_PORT_NAME = "OutgoingTuples";

    // ////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Constructs a new ErrorOutputBlockMetaData.
     *
     * @param id the identifier of the block.
     * @param config the configuration data that was used to create the instance.
     */
    ErrorOutputBlockMetaData(String id, ErrorOutputBlockMetaDataConfig config)
    {
       super(id, config);
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // BLOCK.METADATA INSTANCE METHODS
    // ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getType()
    {
       return ErrorOutputBlockMetaDataConfig.ERROR_OUTPUT_TYPE;
    }

    @Override
    public BlockInstanceState createBlockInstanceState(BlockManager blockMgr,
            FlowElementInfo flowElementInfo, Set<String> inputPortNames,
            Set<String> outputPortNames, Config blockInstanceConfig,
            FlowValidationProblemList problems)
    {
       assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
       assert flowElementInfo != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowElementInfo"); //$NON-NLS-1$
       assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames"); //$NON-NLS-1$
       assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames"); //$NON-NLS-1$
       assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$

       ErrorOutputBlockInstanceState state =
          new ErrorOutputBlockInstanceState(blockMgr, flowElementInfo, blockInstanceConfig);
       
       // Error counts are compared instead of checking for an empty list, because the list may
       // already hold errors from other blocks.
       int startProblemCount = problems.getErrorCount();
       state.validate(inputPortNames, outputPortNames, problems);
       
       // no state if validation added errors
       return ( (startProblemCount < problems.getErrorCount()) ? null : state );
    }
}
