package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.tcs.runtime.FlowValidationProblemList;

import java.util.Set;

/**
 * Class associating a set of output port names with the corresponding port
 * runtime info.
 */
public class OutputPortMap extends PortMap<OutputPort> {
	/*
	 * Constructor.
	 */
	public OutputPortMap() {
		super();
	}

	/*
	 * Validate the port cardinality.
	 * 
	 */
    public void validatePortCardinality(int minRequiredPortCount, int maxPortCount, String blockID,
    		FlowValidationProblemList problems) {
    	// Reports any problems under the output port type label. A count of -1 turns that limit
    	// off.
    	validatePortCardinality(minRequiredPortCount, maxPortCount, BlockMessageBundle.PORT_OUTPUT_TYPE, blockID, problems);
    }
    
    /*
	 * Validate the names of the given set of output ports against the
	 * ports known to this map.
	 * 
	 */
    public void validatePortNames(Set<String> portNames, String blockInstanceID, FlowValidationProblemList problems) {
    	// An empty name is accepted only when this map holds exactly one port.
    	validatePortNames(portNames, blockInstanceID, BlockMessageBundle.PORT_OUTPUT_TYPE, problems);
	}

}
