// Stand-in for the engine's field data types; getName() is the lower-case type name.
package com.streambase.sb;

import java.util.Locale;

public enum DataType {
    BLOB, BOOL, CAPTURE, DOUBLE, FUNCTION, INT, LIST, LONG, STRING, TIMESTAMP, TUPLE;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
