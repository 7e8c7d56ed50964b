// Stand-in for the engine's IR import: the module whose exported named schemas an application imports.
package com.streambase.sb.ir;

import com.streambase.sb.util.Location;

public class ImportIr implements Cloneable {
    private final NameProperty from = new NameProperty();

    public NameProperty from() {
        return from;
    }

    public String getFrom() {
        return from.get();
    }

    public Location getLocation() {
        return Location.NOWHERE;
    }

    @Override
    public ImportIr clone() {
        ImportIr copy = new ImportIr();
        copy.from.set(from.get());
        return copy;
    }
}
