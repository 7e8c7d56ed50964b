// Stand-in for the engine's scope that serves named schema and table schema IRs.
package com.streambase.sb.ir;

public interface SchemaTableSchemaIrProvider {
    SchemaIr getSchemaIr(CharSequence schemaName);

    TableSchemaIr getTableSchema(CharSequence tableSchemaName);
}
