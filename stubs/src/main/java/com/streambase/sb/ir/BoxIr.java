// Stand-in for the engine's IR box: a named node of an application (stream, operator, module reference).
package com.streambase.sb.ir;

public abstract class BoxIr {
    private final NameProperty name = new NameProperty();

    public NameProperty name() {
        return name;
    }

    public String getName() {
        return name.get();
    }
}
