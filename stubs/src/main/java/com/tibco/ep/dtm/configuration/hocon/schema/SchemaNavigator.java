// Stand-in for the configuration library's schema navigator: loads a schema (format errors throw)
// and finds the schema of a path such as "a.b[0].c".
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.HashMap;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

public class SchemaNavigator {

    private final Schema root;

    /** The validator's class loader finds the schema file and the files it refers to; classLoader is always null. */
    public SchemaNavigator(SchemaReference reference, Validator validator, ClassLoader classLoader)
            throws ValidationException {
        ValidationProblemList problems = new ValidationProblemList();
        root = Schema.load(reference, validator.classLoader, new HashMap<>(), problems);
        if (problems.getErrorCount() > 0) {
            throw new ValidationProblemList.ConfigValidationException(problems);
        }
    }

    public Schema getRootSchema() {
        return root;
    }

    /** The schema of a path ("" is the root), or null when the schema has no such path. */
    public Schema getSchemaForPath(String path) {
        Schema s = root;
        if (path == null || path.isEmpty()) {
            return s;
        }
        for (String segment : path.split("\\.")) {
            int bracket = segment.indexOf('[');
            String name = bracket < 0 ? segment : segment.substring(0, bracket);
            if (!name.isEmpty()) {
                s = s.target().forKey(name);
            }
            for (int i = bracket; s != null && i >= 0; i = segment.indexOf('[', i + 1)) {
                s = s.target().items;
            }
            if (s == null) {
                return null;
            }
        }
        return s;
    }
}
