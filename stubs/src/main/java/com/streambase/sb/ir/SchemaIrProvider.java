// Stand-in for the engine's provider of schema IRs; only its empty provider is handed to SchemaIr.
package com.streambase.sb.ir;

public interface SchemaIrProvider {
    SchemaIrProvider EMPTY_SCHEMA_IR_PROVIDER = new SchemaIrProvider() { };
}
