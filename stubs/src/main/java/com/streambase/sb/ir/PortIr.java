// Stand-in for the engine's IR port of an operator or module reference: number, optional name (a module's
// stream) and the stream read or written.
package com.streambase.sb.ir;

public abstract class PortIr {
    private final Property<Integer> port1Based = new Property<>();
    private final NameProperty name = new NameProperty();
    private final NameProperty stream = new NameProperty();

    public Property<Integer> port1Based() {
        return port1Based;
    }

    public NameProperty name() {
        return name;
    }

    public NameProperty stream() {
        return stream;
    }
}
