/*
 * Holds block-related message texts as public static String fields, which the static block at the
 * end fills in once, when the class is initialized. Callers use them as MessageFormat patterns.
 * BlockManager, for example, formats the manager messages with block IDs, resource names and
 * counts. Reading any of these fields triggers class initialization, so the texts are loaded
 * before the first use.
 */
package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Block messages.
 */
public class BlockMessageBundle extends MessageBundle {

	public static String BLOCK_FACTORY_NO_SUCH_RESOURCE;

	/**
	 * BlockManager.validate formats this with the repeated block ID as argument 0 and the key the
	 * skipped block was added under as argument 1. That key is a resource name, metadata URL or
	 * inline ID. Blocks are scanned in the order they were added, so the first block with an ID is
	 * kept and each later one gets this warning.
	 */
	public static String BLOCK_MGR_DUPLICATE_ID;

	/**
	 * Argument 0 is the work-list size and argument 1 the validated-block count. It is used only
	 * as an assertion message in BlockManager.validate, so it is formatted only when that
	 * assertion fails.
	 */
	public static String BLOCK_MGR_VALIDATE_MISMATCH;

	/**
	 * Argument 0 is the cycle path joined with " -> " and closed with the repeated ID. For
	 * example, if A's parent is B and B's parent is A, the path is "A -> B -> A".
	 */
	public static String BLOCK_MGR_BLOCK_CYCLE;

	/**
	 * Argument 0 is the unknown parent ID, not the dependent block's own ID. The block's own ID is
	 * reported in the problem's entity field.
	 */
	public static String BLOCK_MGR_UNKNOWN_ID;

	public static String BLOCK_MISSING_REQUIRED_PORT;

	public static String BLOCK_INCOMPLETE_TRANSFORMS;

	public static String BLOCK_MISMATCHED_CONFIG_SCHEMA;

	public static String BLOCK_INVALID_TRANSFORM_EXPR;

	public static String BLOCK_UNKNOWN_PORT;

	public static String BLOCK_INVALID_TRANSFORM_RESULT_TYPE;

	public static String BLOCK_UNKNOWN_OPERATOR_PRODUCER_CLASS;

	public static String BLOCK_INVALID_OPERATOR_PRODUCER_CLASS;

	public static String BLOCK_INVALID_OPERATOR_PRODUCER_SCHEMA_MISMATCH;

	public static String BLOCK_UNKNOWN_TUPLE_SCHEMA_PRODUCER_CLASS;

	public static String BLOCK_INVALID_TUPLE_SCHEMA_PRODUCER_CLASS;

	public static String BLOCK_INVALID_TUPLE_SCHEMA_PRODUCER_SCHEMA_MISMATCH;

	public static String BLOCK_UNKNOWN_ADAPTER_CONFIG_PRODUCER_CLASS;

	public static String BLOCK_INVALID_ADAPTER_CONFIG_PRODUCER_CLASS;

	public static String BLOCK_INVALID_ADAPTER_CONFIG_PRODUCER_SCHEMA_MISMATCH;

	public static String BLOCK_INVALID_INPUT_STREAM;

	public static String BLOCK_INVALID_OUTPUT_STREAM;

	public static String BLOCK_STREAM_MISSING_INPUT_SCHEMA;

	public static String BLOCK_MODULE_SCHEMA_PROCESSING_ERROR;

	public static String BLOCK_UNKNOWN_ENTRY_POINT_MODULE;

	public static String BLOCK_INVALID_ENTRY_POINT_MODULE;
	
	public static String BLOCK_UNSUPPORTED_ENTRY_POINT_MODULE;

	public static String BLOCK_TOO_FEW_PORTS;

	public static String BLOCK_MAX_PORTS_EXCEEDED;

	public static String BLOCK_DUPLICATE_PORT;

	public static String BLOCK_NO_INPUT_STREAMS;

	public static String BLOCK_INVALID_PARENT_TRANSFORM_FIELD;

	public static String BLOCK_DEFAULT_PORT_USE_NOT_ALLOWED;

	public static String BLOCK_IO_MISSING_JAVA_CLASS;

	public static String BLOCK_IO_UNKNOWN_JAVA_CLASS;

	public static String BUILTIN_OBJECT_LIST_TO_PARAMS_INVALID_COLUMN;

	public static String BLOCK_CONFIG_EVAL_ERROR;

	public static String ERROR_ENRICHER_NO_MANAGER_FOR_FLOW;

	public static String ERROR_ENRICHER_MISSING_PROP;

	public static String ERROR_DIMINISHER_INVALID_INPUT_SCHEMA;

	public static String BLOCK_MISSING_STREAM;

	public static String PORT_INPUT_TYPE;
	
	public static String PORT_OUTPUT_TYPE;

	public static String BLOCK_CONFIG_CONV_SCHEMA_FEATURE_NOT_SUPPORTED;

	public static String BLOCK_CONFIG_CONV_MULTIPLE_SCHEMA_TYPES_NOT_SUPPORTED;

	public static String BLOCK_CONFIG_CONV_UNSUPPORTED_HOCON_TYPE;

	public static String BLOCK_CONFIG_CONV_MISSING_SCHEMA_TYPE;

	public static String BLOCK_CONFIG_CONV_TOP_LEVEL_TYPE_NOT_OBJECT;

	public static String BLOCK_CONFIG_CONV_UNSUPPORTED_TUPLE_TYPE;

	public static String BLOCK_CONFIG_CONV_UNSUPPORTED_NESTED_ARRAY_TYPE;

	public static String BLOCK_CONFIG_CONV_HETEROGENEOUS_ARRAYS_NOT_SUPPORTED;

	public static String BLOCK_FACTORY_HOCON_METADATA_SOURCE_FLAVOR;
	
	public static String BLOCK_FACTORY_HOCON_METADATA_SOURCE_DESC;
	
	public static String BLOCK_INSTANCE_HOCON_CONFIG_SOURCE_FLAVOR;
	
	public static String BLOCK_INSTANCE_HOCON_CONFIG_SOURCE_DESC;
	
	/*
	 * Call flow block messages
	 */
	public static String CALL_FLOW_BLOCK_NO_SUCH_FLOW;
	
	public static String CALL_FLOW_BLOCK_MODULE_RESOLVER_DESC;
	
	public static String CALL_FLOW_BLOCK_NO_SUCH_ENDPOINT;
	
	public static String CALL_FLOW_BLOCK_MISSING_REQUIRED_ENDPOINT;
	
	public static String CALL_FLOW_BLOCK_HOCON_SOURCE_FLAVOR;
	
	public static String CALL_FLOW_BLOCK_HOCON_SOURCE_DESC;
	
	public static String CALL_FLOW_BLOCK_NOT_CALLABLE;

	public static String EDGE_CANNOT_CONNECT;

	public static String EDGE_MISSING_STREAM;

	public static String BLOCK_ATTACHED_HOCON_CONFIG_SOURCE_DESC;

	/**
	 * Load the message texts into the fields above.
	 */
	static {
		// This runs once, at class initialization. Before then, every field above holds its
		// default value of null.
		initializeMessages(BlockMessageBundle.class);
	}
}
