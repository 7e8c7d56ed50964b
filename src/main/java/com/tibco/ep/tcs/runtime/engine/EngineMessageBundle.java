/*
 * Holds the texts the flow engine logs and puts in its exceptions, as public static String fields
 * handed to the inherited initializeMessages when the class loads.
 */
package com.tibco.ep.tcs.runtime.engine;

import com.tibco.ep.dtm.logging.MessageBundle;

public class EngineMessageBundle extends MessageBundle {
	
	/**
	 * FlowEngine formats this with two arguments: the running flow's ID, then the refused flow's
	 * ID.
	 */
	public static String FLOW_ENGINE_ALREADY_RUNNING_FLOW;
	/**
	 * Logged unformatted after init, but formatted with the stopped flow's ID by stopCurrentFlow.
	 */
	public static String FLOW_ENGINE_IS_IDLE;
	public static String FLOW_ENGINE_IS_INITIALIZING;
	public static String FLOW_ENGINE_IS_SHUT_DOWN;
	public static String FLOW_ENGINE_IS_SHUTTING_DOWN;
	public static String FLOW_ENGINE_IS_RUNNING_FLOW;
	public static String FLOW_ENGINE_IS_STARTING_FLOW;
	public static String FLOW_ENGINE_IS_STOPPING_FLOW;
	public static String FLOW_ENGINE_NOT_INITIALIZED;
	public static String SB_SERVER_RUNNER_INIT_FAILED;
	public static String SB_SERVER_RUNNER_NOT_STARTED;
	public static String SB_SERVER_RUNNER_PORT_NOT_AVAILABLE;
	public static String SB_SERVER_RUNNER_PORT_UNUSED_NOT_AVAILABLE;
	public static String SB_SERVER_RUNNER_RUN_FAILED;
	public static String SB_SERVER_RUNNER_START_FAILED;
	public static String BLOCK_INSTANCE_TOO_MANY_ERROR_STREAMS;

	public static String BLOCK_INSTANCE_UNKNOWN_ID;
	public static String EDGE_CANNOT_TRANSFORM;
	public static String EDGE_DUPLICATE_ID;
	public static String EDGE_INVALID_FROM_ENDPOINT;
	public static String EDGE_INVALID_TO_ENDPOINT;
	public static String FLOW_INSTANCE_CYCLE;
	public static String FLOW_NO_INPUTS;
	public static String FLOW_DUPLICATE_ENDPOINT;
	public static String FLOW_NO_SUCH_ENDPOINT;
	public static String FLOW_INVALID_ENDPOINT_TYPE;
	public static String ENGINE_CONFIG_DEINIT_ERROR;
	/**
	 * getCurrentFlowID returns this when no flow is loaded; a whitebox stop stores it as the flow
	 * ID.
	 */
	public static String NONE_TOKEN;
	public static String UNKNOWN_TOKEN;

	static {
        // Runs once, on the class's first use, before any field above can be read.
        initializeMessages(EngineMessageBundle.class);
    }
}
