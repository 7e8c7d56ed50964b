// Stand-in for the engine's IR of a box with ports (operator or module reference).
package com.streambase.sb.ir;

public abstract class BaseOperatorOrRefIr extends BoxIr {
    private final PortList<InputPortIr> inputPorts = new PortList<>(InputPortIr::new);
    private final PortList<OutputPortIr> outputPorts = new PortList<>(OutputPortIr::new);

    public PortList<InputPortIr> inputPorts() {
        return inputPorts;
    }

    public PortList<OutputPortIr> outputPorts() {
        return outputPorts;
    }
}
