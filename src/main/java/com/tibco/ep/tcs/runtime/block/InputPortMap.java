package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.tcs.runtime.FlowValidationProblemList;

import java.util.Set;

/**
 * A map of input ports.
 */
public class InputPortMap extends PortMap<InputPort>
{
	/** Validates the port cardinality for this port map.  
	 * @param minRequiredPortCount  The minimum required port count.
	 * @param maxPortCount  The maximum port count.
	 * @param blockID  A block ID; <strong>(must not be {@code null})</strong>.
	 * @param problems A problem list to which problems can be added; <strong>(must not
	 *                 be {@code null})</strong>.  May be mutated by this call.
	 */
	public void validatePortCardinality(int minRequiredPortCount, int maxPortCount,
			String blockID, FlowValidationProblemList problems)
	{
		// Passes the input-port label, so cardinality problems name input ports. The range checks
		// themselves are done by PortMap.
		validatePortCardinality(minRequiredPortCount, maxPortCount,
				BlockMessageBundle.PORT_INPUT_TYPE, blockID, problems);
	}
	
	/** Validates the name of each port in a collection against
	 *  the port names in the input port map.
	 *  @param portNames  A collection of port names;
	 *         <strong>(must not be {@code null})</strong>.
	 *  @param blockInstanceID  A block instance ID;
	 *         <strong>(must not be {@code null})</strong>.
	 *  @param problems A problem list to which problems can be added.
	 */
	public void validatePortNames(Set<String> portNames, String blockInstanceID,
			FlowValidationProblemList problems)
	{
		// Names that match no input port of this block are reported through the problem list,
		// labelled as input ports.
		validatePortNames(portNames, blockInstanceID, BlockMessageBundle.PORT_INPUT_TYPE, problems);
	}
}
