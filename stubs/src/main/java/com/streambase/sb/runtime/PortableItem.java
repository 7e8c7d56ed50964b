// Stand-in for the engine's portable item: something a module exports (here: named schemas).
package com.streambase.sb.runtime;

import com.streambase.sb.util.Location;

public abstract class PortableItem {
    private final String name;

    protected PortableItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return Location.NOWHERE;
    }
}
