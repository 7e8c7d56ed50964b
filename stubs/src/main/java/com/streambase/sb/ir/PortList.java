// Stand-in for the engine's IR port list: ports of an operator or module reference in port order.
package com.streambase.sb.ir;

import java.util.ArrayList;
import java.util.function.Supplier;

public class PortList<T> extends ArrayList<T> {
    private final transient Supplier<T> factory;

    PortList(Supplier<T> factory) {
        this.factory = factory;
    }

    /** A new port, not yet added. */
    public T newListMember() {
        return factory.get();
    }
}
