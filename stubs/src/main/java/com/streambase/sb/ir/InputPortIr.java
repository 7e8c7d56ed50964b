// Stand-in for the engine's IR input port: the stream read by a box's input.
package com.streambase.sb.ir;

public class InputPortIr extends PortIr {
}
