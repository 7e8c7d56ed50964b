// Stand-in for the engine's exported named schema item.
package com.streambase.sb.runtime;

import com.streambase.sb.Schema;
import com.streambase.sb.ir.SchemaIr;

public class NamedSchemaItem extends PortableItem {
    private final Schema schema;

    public NamedSchemaItem(String name, Schema schema) {
        super(name);
        this.schema = schema;
        SchemaIr.recordName(schema, name);
    }

    public Schema getSchema() {
        return schema;
    }
}
