package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Schema;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class providing a set of string keys mapping to SB schemas.
 */
public class SchemaMap {
	// Fields.
	private final Map<String,Schema> schemas;
	
	/*
	 * Ctor.
	 */
	public SchemaMap() {
		// Insertion order is kept, so the single-entry default lookup returns the one schema put.
		schemas = new LinkedHashMap<String,Schema>();
	}

	/*
	 * Add a schema to the set.
	 */
	public void put(String portName, Schema schema) {
		assert portName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portName");
		assert schema != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "schema");
		
		// A schema already stored under the same name is replaced.
		schemas.put(portName, schema);
	}

	/*
	 * Map a port name to its corresponding schema.
	 */
	public Schema get(String portName) {
		assert portName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portName");
		
		// The empty name resolves only when exactly one schema is held. Otherwise it returns null.
		if (portName.equals(Port.DEFAULT_PORT_NAME)) {
			// Only use the empty string port name as a default port if there's only
			// a single port in the map. Otherwise, it resolves to null.
			if (schemas.size() == 1) {
				return schemas.values().iterator().next();
			} else {
				return null;
			}
		} else {
			// The port name must be in our tables.
			return schemas.get(portName);
		}
	}
	
	/*
	 * Get the schema count.
	 */
	int size() {
		return schemas.size();
	}

}
