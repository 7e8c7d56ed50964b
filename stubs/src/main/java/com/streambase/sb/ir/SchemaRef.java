// Stand-in for the engine's IR schema reference of a stream: an inline schema or a named one.
package com.streambase.sb.ir;

import com.streambase.sb.Schema;
import com.streambase.sb.SchemaUtil;

public class SchemaRef {
    private SchemaIr schemaIr;
    private String schemaName;

    public void setSchemaIr(SchemaIr schemaIr) {
        this.schemaIr = schemaIr;
        this.schemaName = null;
    }

    public SchemaIr getSchemaIr() {
        return schemaIr;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
        this.schemaIr = null;
    }

    public String getSchemaName() {
        return schemaName;
    }

    /** The inline schema, else the named one looked up through the provider; null when neither resolves. */
    public Schema getSchema(SchemaUtil.SchemaProvider provider) {
        if (schemaIr != null) {
            return schemaIr.getSchema();
        }
        return schemaName == null ? null : provider.getNamedSchema(schemaName);
    }
}
