package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Schema;
import com.tibco.ep.tcs.runtime.config.DataInputPortConfig;
import com.tibco.ep.tcs.runtime.config.ModuleBlockPortConfig;

/**
 * A block input port including (optionally) its tuple schema.
 * 
 * The tuple schema is taken from a {@link DataInputPortConfig};
 * it's absent for a port created from a {@link ModuleBlockPortConfig}.
 */
public class InputPort extends Port
{
	/** The tuple schema (if present) */
	private Schema tupleSchema;
	
	/** Creates an input port with a port number, stream name, and input  
	 *  tuple schema. 
	 * @param portNumber  A one-based port number.
	 * @param streamName  A stream name; may be {@code null}.
	 * @param required  {@code true} if the port is required, and {@code false}
	 *                  otherwise.
	 * @param tupleSchema  An input tuple schema, or {@code null} if none exists.
	 */
	InputPort(int portNumber, String streamName, boolean required, Schema tupleSchema)
	{
		super(portNumber, streamName, required);
		this.tupleSchema = tupleSchema;
	}
	
	/** Creates an input port mapped to a {@link DataInputPortConfig} object. 
	 * @param config  A data input port configuration; <strong>(must not be {@code null})</strong>.
	 */
	InputPort(DataInputPortConfig config)
	{
		// A data input port config gives a schema but no stream name, so the stream name is null.
		this(config.getPortNumber(), null, config.isRequired(), config.getTupleSchema());
	}

	/** Creates an input port mapped to a {@link ModuleBlockPortConfig} object 
	 *  using a specified port number.
	 * @param config  A module block port configuration; <strong>(must not be {@code null})</strong>.
	 * @param portNumber  The port number used to index this port in an input
	 *                    port map.
	 */
	public InputPort(ModuleBlockPortConfig config, int portNumber)
	{
		// The port number is supplied by the caller, not read from the config. A module block port
		// config has no tuple schema, so the schema stays null until setTupleSchema is called.
		this(portNumber, config.getStreamName(), config.isRequired(), null);
	}

	/**
	 * Returns the tuple schema for the port.
	 * @return The tuple schema for the port, or {@code null} if the port has
	 *          no tuple schema.
	 */
	public Schema getTupleSchema()
	{
		return tupleSchema;
	}
	
	/**
	 * Sets the tuple schema for the port.
	 * @param tupleSchema  A tuple schema; may be {@code null} if the port has no
	 *                     tuple schema.
	 */
	public void setTupleSchema(Schema tupleSchema)
	{
		this.tupleSchema = tupleSchema;
	}
}
