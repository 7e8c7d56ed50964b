package com.tibco.ep.tcs.runtime.block;

import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Generic base class for mappings relating port names and corresponding
 * port-related information.
 */
class PortMap<T extends Port> {
	// Map that associates a port name with the internal port information
	// for that port.
	private final Map<String,T> ports;
	
	/*
	 *  Constructor.
	 */
	protected PortMap() {
		// Insertion order is kept, so the default-port lookup and the order of validation problems
		// follow the order ports were put.
		ports = new LinkedHashMap<String,T>();
	}
	
	/*
	 * Add (put) an entry to the map.
	 */
	public void put(String portName, T port) {
		assert portName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portName");
		assert port != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "port");
		// An existing entry under the same name is replaced. The port then takes this key as its
		// name, so a port put under two names keeps the last one.
		ports.put(portName, port);
		port.setName(portName);
	}
	
	/*
	 * Get a port element for the given port name.
	 * @return the port or null if the port name isn't found or there is no
	 *         default port and an empty name is given.
	 */
	public T get(String portName) {
		assert portName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portName");
		
		// The empty name resolves only when exactly one port exists. With zero ports or several it
		// returns null, just like an unknown name.
		if (portName.equals(Port.DEFAULT_PORT_NAME)) {
			// Only use the empty string port name as a default port if there's only
			// a single port in the port map. Otherwise, it resolves to null.
			if (ports.size() == 1) {
				return ports.values().iterator().next();
			} else {
				return null;
			}
		} else {
			// The port name must be in our tables.
			return ports.get(portName);
		}
	}
	
	/*
	 * Get the set of port table entries.
	 */
	public Set<Map.Entry<String,T>> entrySet() {
		return ports.entrySet();
	}
	
	/*
	 * Get the port count.
	 */
	int size() {
		return ports.size();
	}
	
	/*
	 * Validate the port cardinality.
	 * 
	 * Generate problems for incorrect port cardinality or duplicate port numbers.
	 * A count of -1 means no limit.
	 */
	protected void validatePortCardinality(int minRequiredPortCount, int maxPortCount, String portType, String blockID,
			FlowValidationProblemList problems) {
		assert portType != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portType");
		assert blockID != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockID");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		
		// Validate that the block has the proper count of declared ports and that there are no
		// duplicate port numbers.
		if (maxPortCount != -1) {
			if (ports.size() > maxPortCount) {
				String msg = MessageFormat.format(BlockMessageBundle.BLOCK_MAX_PORTS_EXCEEDED, blockID, ports.size(), portType, maxPortCount);
				problems.add(new FlowValidationProblem(
						FlowValidationProblem.SeverityLevel.Error,
						FlowValidationProblem.ProblemType.BlockInvalidPorts,
						FlowValidationProblem.EntityType.Block,
						blockID,
						null,
						msg));
			}
		}
		// Only required ports count toward the minimum. For example, 3 ports of which 1 is
		// required, with a minimum of 2, gives a too-few error reporting 1.
		int nRequired = 0;
		Set<Integer> takenPortNumbers = new HashSet<Integer>();
		for (final Map.Entry<String,? extends Port> ent : ports.entrySet()) {
			String portName = ent.getKey();
			final Port portInfo = ent.getValue();
			if (portInfo.isRequired()) {
				++nRequired;
			}
			// The first port seen with a number claims it, and each later port with the same
			// number gets its own error. So three ports numbered 1 give two errors.
			if (takenPortNumbers.contains(portInfo.getPortNumber())) {
				String msg = MessageFormat.format(BlockMessageBundle.BLOCK_DUPLICATE_PORT, blockID, portType, portName, portInfo.getPortNumber());
				problems.add(new FlowValidationProblem(
						FlowValidationProblem.SeverityLevel.Error,
						FlowValidationProblem.ProblemType.BlockInvalidPorts,
						FlowValidationProblem.EntityType.Block,
						blockID,
						null,
						msg));
			} else {
				takenPortNumbers.add(portInfo.getPortNumber());
			}
		}
		if (minRequiredPortCount != -1) {
			if (nRequired < minRequiredPortCount) {
				String msg = MessageFormat.format(BlockMessageBundle.BLOCK_TOO_FEW_PORTS, blockID, nRequired, portType, minRequiredPortCount);
				problems.add(new FlowValidationProblem(
						FlowValidationProblem.SeverityLevel.Error,
						FlowValidationProblem.ProblemType.BlockInvalidPorts,
						FlowValidationProblem.EntityType.Block,
						blockID,
						null,
						msg));
			}
		}
	}
	
	/*
	 * Validate the names of the given set of ports against the ports
	 * known to this map.
	 * 
	 */
	protected void validatePortNames(Set<String> portNames, String blockInstanceID, String portType, FlowValidationProblemList problems) {
		assert portNames != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portNames");
		assert blockInstanceID != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockInstanceID");
		assert portType != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portType");
		assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
		
		problems.getErrorCount();
		
		// If the port name is "" for "the default port", this is only valid if
		// there is only one port in this map. It is then replaced by that port's name.
		Set<String> canonicalPortNames = new HashSet<String>();
		// If the map does not hold exactly one port, an empty name adds one error and returns at
		// once. No missing or unknown port problems are then reported for this call.
		for (final String portName : portNames) {
			if (portName.equals(Port.DEFAULT_PORT_NAME)) {
				if (size() != 1) {
					problems.add(new FlowValidationProblem(
							FlowValidationProblem.SeverityLevel.Error,
							FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
							FlowValidationProblem.EntityType.BlockInstance,
							blockInstanceID,
							null, 
							MessageFormat.format(BlockMessageBundle.BLOCK_DEFAULT_PORT_USE_NOT_ALLOWED,
									blockInstanceID, portType)));
					return;
				} else {
					// We know that we're finding the one-and-only entry and substituting in the
					// actual port name.
					final Port port = get(portName);
					// With exactly one port, get("") returns it, and put gave it its key as name,
					// so the set holds the real key instead of "".
					canonicalPortNames.add(port.getName());
				}
			} else {
				canonicalPortNames.add(portName);
			}
		}

		// Validate that all required ports are among the given names, and that
		// every given name maps to a known port.
		ports.entrySet().stream().filter(ent -> ent.getValue().isRequired() && !canonicalPortNames.contains(ent.getKey()))
		.forEach(ent -> {
			// Raised once for each required port absent from the given names. Optional ports may
			// be left out.
			problems.add(new FlowValidationProblem(
					FlowValidationProblem.SeverityLevel.Error,
					FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
					FlowValidationProblem.EntityType.BlockInstance,
					blockInstanceID,
					null,
					MessageFormat.format(
							BlockMessageBundle.BLOCK_MISSING_REQUIRED_PORT, blockInstanceID, portType, ent.getKey())));
		});
		// The names sit in a HashSet, so duplicates collapse and unknown-port errors come in no
		// fixed order.
		canonicalPortNames.stream().filter(canonicalPortName -> !ports.containsKey(canonicalPortName))
		.forEach(canonicalPortName -> {
			problems.add(new FlowValidationProblem(
							FlowValidationProblem.SeverityLevel.Error,
							FlowValidationProblem.ProblemType.BlockInstanceGenerateError,
							FlowValidationProblem.EntityType.BlockInstance,
							blockInstanceID,
							null,
							MessageFormat.format(
									BlockMessageBundle.BLOCK_UNKNOWN_PORT, blockInstanceID, portType, canonicalPortName)));
		});
	}
}
