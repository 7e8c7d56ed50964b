// Stand-in for the configuration library's schema explorer: the types and property names at a path.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.List;
import java.util.TreeSet;

public class SchemaExplorer {

    private final SchemaNavigator navigator;

    public SchemaExplorer(SchemaNavigator navigator) {
        this.navigator = navigator;
    }

    public String getID() {
        return navigator.getRootSchema().getRootSchemaReference().toString();
    }

    public List<Schema.Type> getTypes() {
        return getTypes("");
    }

    /** The types at a path, following refs; null when the path or its type is not in the schema. */
    public List<Schema.Type> getTypes(String schemaPath) {
        Schema s = navigator.getSchemaForPath(schemaPath);
        return s == null ? null : s.types();
    }

    public TreeSet<String> getMatchingProperties(String schemaPath) {
        Schema s = navigator.getSchemaForPath(schemaPath);
        TreeSet<String> names = new TreeSet<>();
        if (s != null && s.target().properties != null) {
            names.addAll(s.target().properties.keySet());
        }
        return names;
    }
}
