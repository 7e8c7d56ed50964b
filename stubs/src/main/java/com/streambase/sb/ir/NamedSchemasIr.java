// Stand-in for the engine's IR of an application's named schemas, in declaration order.
package com.streambase.sb.ir;

import com.streambase.sb.util.Location;

import java.util.ArrayList;

public class NamedSchemasIr extends ArrayList<SchemaIr> {
    public NamedSchemasIr(Location location) {
    }
}
