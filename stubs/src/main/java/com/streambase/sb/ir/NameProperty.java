// Stand-in for the engine's IR name holder: a name (or stream name) of an IR node.
package com.streambase.sb.ir;

import com.streambase.sb.util.LocatedString;

public class NameProperty extends Property<String> {
    public LocatedString getLocated() {
        return LocatedString.wrap(get());
    }

    /** Copies the name held by another holder. */
    public void set(NameProperty other) {
        set(other.get());
    }
}
