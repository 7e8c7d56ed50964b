// Stand-in for the engine's IR output port: the stream written by a box's output.
package com.streambase.sb.ir;

public class OutputPortIr extends PortIr {
}
