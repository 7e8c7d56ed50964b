// Stand-in for the engine's IR schema: a (possibly named) tuple schema of an application.
package com.streambase.sb.ir;

import com.streambase.sb.Schema;
import com.streambase.sb.util.Location;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

public class SchemaIr {
    /** Names of schemas that named-schema items hand out, so that a SchemaIr built from one keeps its name. */
    private static final Map<Schema, String> NAMES = Collections.synchronizedMap(new IdentityHashMap<>());

    private final String name;
    private final Schema schema;

    public SchemaIr(Schema schema) {
        this(null, schema);
    }

    public SchemaIr(Location location, Schema schema, SchemaIrProvider provider) {
        this(NAMES.get(schema), schema);
    }

    public SchemaIr(String name, Schema schema) {
        this.name = name;
        this.schema = schema;
    }

    /** Records the name under which a schema object is handed out. */
    public static void recordName(Schema schema, String name) {
        NAMES.put(schema, name);
    }

    public String getName() {
        return name;
    }

    public Schema getSchema() {
        return schema;
    }
}
