/*
 * Describes a stream output block and builds the state for each instance of it.
 * createBlockInstanceState creates a StreamOutputBlockInstanceState, validates it, and returns
 * null when the error count rose. validate reads an optional tupleSchema, puts the single required
 * input port OutgoingTuples carrying that schema, and checks the caller's port names against both
 * maps; the output map stays empty. createInstanceBoxIRs makes the output stream IR, which serves
 * as both the input and the output box, and the block reports an empty set of output schemas.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Schema;
import com.streambase.sb.ir.BoxIr;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.StreamOutputBlockMetaDataConfig;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.Set;

/**
 * Block metadata for a stream output block.
 */
final class StreamOutputBlockMetaData extends BlockMetaData {
	// Name of the block's stream port.
	static final String STREAM_PORT_NAME = "OutgoingTuples";	
	
	// Configuration keys.
	private static final String TUPLE_SCHEMA_KEY = "tupleSchema";
	
	/**
	 * Class representing a stream output block within a running flow.
	 */
	final class StreamOutputBlockInstanceState extends BlockInstanceState {
		// Fields.
		private final InputPortMap inputPorts;
		private final OutputPortMap outputPorts;
		/**
		 * Null until createInstanceBoxIRs runs; both box IR getters return it.
		 */
		private BoxIr outputStreamIR;
		
		/*
		 * Ctor.
		 */
		protected StreamOutputBlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Config blockInstanceConfig) {
			super(blockMgr, flowElementInfo, blockInstanceConfig);
			inputPorts = new InputPortMap();
			// Never filled, so any output port name given to validate is reported, as unknown or,
			// for an empty name, as a misuse of the default port.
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
			
			// Validate the block's ports. For output streams, this is a hard-coded
			// port description. The ports are "fixed" and their names are "known".

			// Get the schema for the stream, if one has been specified.
			Schema inputSchema = null;
			// Unlike the input block, a missing tupleSchema is not an error here: inputSchema
			// stays null and the port is created without a schema. The factory may still add
			// errors of its own to the list.
			if (getBlockInstanceConfig().hasPath(TUPLE_SCHEMA_KEY)) {
				inputSchema = getBlockManager().getTupleSchemaFactory().createSchema(getBlockInstanceConfig(), TUPLE_SCHEMA_KEY, problems);
			}
			
			// Create the ports.
			inputPorts.put(STREAM_PORT_NAME, new InputPort(1, null, true, inputSchema));
			// With one entry in the map, an empty name resolves to OutgoingTuples. Other names are
			// reported as unknown, and leaving OutgoingTuples out is reported as missing because
			// it is required.
			inputPorts.validatePortNames(inputPortNames, getFlowElementInfo().getFlowElementID(), problems);
			outputPorts.validatePortNames(outputPortNames, getFlowElementInfo().getFlowElementID(), problems);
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
			return outputStreamIR;
		}

		@Override
		public BoxIr getOutputBoxIR() {
			return outputStreamIR;
		}
		
		@Override
		public void createInstanceBoxIRs(IRManager irMgr, FlowValidationProblemList problems) {
			assert irMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "irMgr");
			assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
			
			// No schema is passed here; the optional schema is held by the input port put in
			// validate.
			outputStreamIR = irMgr.createOutputStreamIR(getFlowElementInfo().getFlowElementID(), getFlowElementInfo());			
		}

		@Override
		public SchemaMap getInstanceOutputSchemas(IRManager irMgr, FlowValidationProblemList problems) {
			// Empty because the block has no output ports; a lookup with the empty default name on
			// this map returns null since its size is zero.
			return new SchemaMap();
		}
	}

	/**
	 * Constructor.
	 */
	StreamOutputBlockMetaData(String id, StreamOutputBlockMetaDataConfig blockMetaDataConfig) {
		super(id, blockMetaDataConfig);
	}

	@Override
	public String getType() {
		return StreamOutputBlockMetaDataConfig.STREAM_OUTPUT_TYPE;
	}

	@Override
	public BlockInstanceState createBlockInstanceState(BlockManager blockMgr, FlowElementInfo flowElementInfo, Set<String> inputPortNames, Set<String> outputPortNames, Config blockInstanceConfig, FlowValidationProblemList problems) {
		assert blockMgr != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMgr");
		assert flowElementInfo != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowElementInfo");
		assert inputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputPortNames");
		assert outputPortNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputPortNames");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");

		// Create the block instance state.
		final StreamOutputBlockInstanceState state = new StreamOutputBlockInstanceState(blockMgr, flowElementInfo, blockInstanceConfig);
		
		// Only errors added by this validate call count. For example, 5 errors before and 5 after
		// returns the state, while 5 before and 6 after returns null.
		int startProblemCount = problems.getErrorCount();
		state.validate(inputPortNames, outputPortNames, problems);
		
		// No state if validation reported errors.
		return startProblemCount < problems.getErrorCount() ? null : state;
	}

}
