// Stand-in for the engine's wrapper of a named schema item.
package com.streambase.sb.appwrapper;

import com.streambase.sb.Schema;

public class SchemaWrapper implements IAppItemWrapper {
    private final String name;
    private final Schema schema;

    public SchemaWrapper(String name, Schema schema) {
        this.name = name;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public Schema getSchema() {
        return schema;
    }
}
