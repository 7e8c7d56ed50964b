/*
 * Describes a stream input block and builds the state for each instance of it.
 * createBlockInstanceState creates a StreamInputBlockInstanceState, runs validate on it, and
 * returns null if the error count rose during validation. validate puts one fixed, required output
 * port, IncomingTuples, checks the caller's port names against both port maps, and reads the
 * tupleSchema config value into inputSchema. createInstanceBoxIRs then builds the input stream IR
 * from that schema, and that one IR serves as both the input and the output box.
 * getInstanceOutputSchemas reads inputStreamIR, so it must be called after createInstanceBoxIRs.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Schema;
import com.streambase.sb.ir.BoxIr;
import com.streambase.sb.ir.InputStreamIr;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.StreamInputBlockMetaDataConfig;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.Set;

/**
 * Block metadata for a stream input block.
 */
final class StreamInputBlockMetaData extends BlockMetaData {
	// Name of the block's stream port.
	static final String STREAM_PORT_NAME = "IncomingTuples";	
	
	// Configuration keys.
	private static final String TUPLE_SCHEMA_KEY = "tupleSchema";
	
	/**
	 * Class representing a stream input block within a running flow.
	 */
	final class StreamInputBlockInstanceState extends BlockInstanceState {
		// Fields.
		private final InputPortMap inputPorts;
		private final OutputPortMap outputPorts;
		/**
		 * Null when the config lacks the tupleSchema key; otherwise holds what the schema factory
		 * returned.
		 */
		private Schema inputSchema;
		/**
		 * Null until createInstanceBoxIRs runs; both box IR getters return this same object.
		 */
		private InputStreamIr inputStreamIR;
		
		/*
		 * Ctor.
		 */
		protected StreamInputBlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Config blockInstanceConfig) {
			super(blockMgr, flowElementInfo, blockInstanceConfig);
			// The input map stays empty, so any input port name passed to validate is reported as
			// unknown, and an empty name gets the default-port error.
			inputPorts = new InputPortMap();
			outputPorts = new OutputPortMap();
		}

		/*
		 * Validate this block.
		 * 
		 */
		protected void validate(Set<String> inputPortNames, Set<String> outputPortNames, FlowValidationProblemList problems) {
			assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames");
			assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames");
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
			
			// Let our base class do the common validation.
			super.validate(problems);
			
			// Validate the block's ports. For input streams, this is a hard-coded
			// port description. The ports are "fixed" and their names are "known".
			outputPorts.put(STREAM_PORT_NAME, new OutputPort(1, null, true));
			// The map holds exactly one port, so an empty name here resolves to IncomingTuples.
			// Any other name is reported as unknown, and leaving IncomingTuples out is reported as
			// missing because the port is required.
			outputPorts.validatePortNames(outputPortNames, getFlowElementInfo().getFlowElementID(), problems);
			inputPorts.validatePortNames(inputPortNames, getFlowElementInfo().getFlowElementID(), problems);
			
			// Get the input schema for the stream. There must always be a schema specified.
			if (!getBlockInstanceConfig().hasPath(TUPLE_SCHEMA_KEY)) {
				// A stream input block cannot get its schema from anywhere else, so a missing key
				// is an error and makes createBlockInstanceState return null.
				problems.add(new FlowValidationProblem(
						FlowValidationProblem.SeverityLevel.Error,
						FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
						FlowValidationProblem.EntityType.BlockInstance,
						getFlowElementInfo().getFlowElementID(),
						null, 
						BlockMessageBundle.BLOCK_STREAM_MISSING_INPUT_SCHEMA));
				// Cleared so that a schema left from an earlier validate call is not passed on to
				// createInstanceBoxIRs.
				inputSchema = null;
			} else {
				// The factory may add its own problems to the list, and any errors it adds are
				// counted by createBlockInstanceState.
				inputSchema = getBlockManager().getTupleSchemaFactory().createSchema(getBlockInstanceConfig(), TUPLE_SCHEMA_KEY, problems);
			}
		}

		@Override
		public InputPortMap getInputPorts() {
			return inputPorts;
		}

		@Override
		public OutputPortMap getOutputPorts() {
			return outputPorts;
		}

		@Override
		public BoxIr getInputBoxIR() {
			return inputStreamIR;
		}

		@Override
		public BoxIr getOutputBoxIR() {
			return inputStreamIR;
		}
		
		@Override
		public void createInstanceBoxIRs(IRManager irMgr, FlowValidationProblemList problems) {
			assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr");
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
			
			// The IR is built from the flow element ID, the schema read in validate and the
			// element info.
			inputStreamIR = irMgr.createInputStreamIR(getFlowElementInfo().getFlowElementID(), inputSchema, getFlowElementInfo());			
		}

		@Override
		public SchemaMap getInstanceOutputSchemas(IRManager irMgr, FlowValidationProblemList problems) {
			assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "runtimeEnv");
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
			
			final SchemaMap outputSchemas = new SchemaMap();
			// The single output schema is filed under IncomingTuples; since the map has one entry,
			// a lookup with the empty default name also finds it.
			outputSchemas.put(STREAM_PORT_NAME, irMgr.getOutputSchemaForInputStream(inputStreamIR));
			return outputSchemas;
		}
	}

	/**
	 * Constructor.
	 */
	StreamInputBlockMetaData(String id, StreamInputBlockMetaDataConfig blockMetaDataConfig) {
		super(id, blockMetaDataConfig);
	}

	@Override
	public String getType() {
		return StreamInputBlockMetaDataConfig.STREAM_INPUT_TYPE;
	}

	@Override
	public BlockInstanceState createBlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Set<String> inputPortNames, Set<String> outputPortNames, Config blockInstanceConfig, FlowValidationProblemList problems) {
		assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
		assert flowElementInfo != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowElementInfo");
		assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames");
		assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		// Create the block instance state.
		final StreamInputBlockInstanceState state = new StreamInputBlockInstanceState(blockMgr, flowElementInfo, blockInstanceConfig);
		
		// Counting errors before validate means only errors added for this instance decide the
		// result: with 2 errors before and 3 after, null is returned, and with 2 before and 2
		// after, the state is returned.
		int startProblemCount = problems.getErrorCount();
		state.validate(inputPortNames, outputPortNames, problems);
		
		// No state if validation reported errors.
		return startProblemCount < problems.getErrorCount() ? null : state;
	}

}
