package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.tcs.runtime.config.DataOutputPortConfig;
import com.tibco.ep.tcs.runtime.config.ModuleBlockPortConfig;

/**
 * Class containing the TCS flow model data for an output port.
 */
public class OutputPort extends Port {
	/*
	 * Ctor.
	 */
	OutputPort(int portNumber, String streamName, boolean required) {
		super(portNumber, streamName, required);
	}

	/*
	 * Ctor.
	 */
	OutputPort(DataOutputPortConfig portConfig) {
		// Data output port configs carry no stream name, so these ports always have a null stream
		// name.
		this(portConfig.getPortNumber(), null, portConfig.isRequired());
	}
	
	/*
	 * Ctor.
	 */
	public OutputPort(ModuleBlockPortConfig sbmPortConfig, int portNumber) {
		// The port number is passed in by the caller; only the stream name and required flag come
		// from the config.
		this(portNumber, sbmPortConfig.getStreamName(), sbmPortConfig.isRequired());
	}

}
