// Stand-in for the engine's provider of schema IRs by name.
package com.streambase.sb.ir;

public interface SchemaIrProvider {
    SchemaIrProvider EMPTY_SCHEMA_IR_PROVIDER = name -> null;

    SchemaIr getSchemaIr(CharSequence schemaName);
}
