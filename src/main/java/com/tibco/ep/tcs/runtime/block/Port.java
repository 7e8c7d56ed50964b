package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;

import java.text.MessageFormat;

/**
 * Base class for all port types. These classes are data containers
 * for information about the ports configured for blocks, i.e., the
 * flow model data for the ports.
 */
class Port {
	// Value (in a port map) indicating the default port.
	public final static String DEFAULT_PORT_NAME = "";

	// Fields.
	private final int portNumber;
	/**
	 * May be null, as for ports built from data output port configs or by the stream blocks.
	 */
	private final String streamName;
	private final boolean required;
	/**
	 * Not final: PortMap.put sets it to the map key, so it stays null until the port is added to a
	 * map.
	 */
	private String name;
	
	/*
	 * Ctor.
	 */
	Port(int portNumber, String streamName, boolean required) {
		this.portNumber = portNumber;
		this.streamName = streamName;
		this.required = required;
	}
	
	/*
	 * Getter.
	 */
	public String getName() {
		return name;
	}
	
	/*
	 * Setter.
	 */
	void setName(String name) {
		assert name != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portName");
		this.name = name;
	}
	
	/*
	 * Getter.
	 */
	public String getStreamName() {
		return streamName;
	}
	
	/*
	 * Getter.
	 */
	public int getPortNumber() {
		return portNumber;
	}
	
	/*
	 * Getter.
	 */
	public boolean isRequired() {
		return required;
	}

}
