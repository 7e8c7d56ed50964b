// Stand-in for the configuration library's schema validator: checks a Config against a schema
// (Error: wrong type, a value its enum lacks, missing required key; Warning: a key the schema does not name).
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.SubstitutingReader;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigValue;

public class Validator {

    final ClassLoader classLoader;

    public Validator() {
        this(null);
    }

    /** The class loader finds the schema files that schemas refer to (null: the context class loader). */
    public Validator(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ValidationResult validate(Config config, SchemaReference schemaReference) {
        ValidationResult result = new ValidationResult(config);
        Schema root;
        try {
            root = Schema.load(schemaReference, classLoader, new HashMap<>(), result);
        } catch (ValidationException e) {
            result.add(ValidationProblem.SeverityLevel.Error, "", null, e.getMessage());
            return result;
        }
        if (result.getErrorCount() == 0) {
            check(root, config.root(), "", result);
        }
        return result;
    }

    /** Parses the text with ${name} replaced from the properties; a text that cannot be read is an Error. */
    public ValidationResult validate(Reader reader, String sourceDescription, Properties substitutionVariables) {
        try {
            Reader substituted = new SubstitutingReader(reader, substitutionVariables, sourceDescription);
            Config doc = ConfigFactory.parseReader(substituted,
                    ConfigParseOptions.defaults().setOriginDescription(sourceDescription)).resolve();
            return new ValidationResult(doc);
        } catch (IOException | ConfigException e) {
            ValidationResult result = new ValidationResult(null);
            result.add(new ValidationProblem(ValidationProblem.SeverityLevel.Error, sourceDescription, e.getMessage()));
            return result;
        }
    }

    private static void check(Schema schema, ConfigValue value, String path, ValidationProblemList problems) {
        Schema s = schema.target();
        List<Schema.Type> types = schema.types();
        if (types != null && types.stream().noneMatch(t -> Schema.matches(t, value))) {
            problems.add(ValidationProblem.SeverityLevel.Error, path, value.origin(), "Expected a value of type "
                    + types.toString().toLowerCase() + " but found " + value.valueType().name().toLowerCase());
            return;
        }
        List<Object> allowed = schema.enumValues();
        if (allowed != null && !allowed.contains(value.unwrapped())) {
            problems.add(ValidationProblem.SeverityLevel.Error, path, value.origin(),
                    "Expected one of " + allowed + " but found " + value.unwrapped());
            return;
        }
        if (value instanceof ConfigObject) {
            ConfigObject object = (ConfigObject) value;
            for (String key : schema.required()) {
                if (!object.containsKey(key)) {
                    problems.add(ValidationProblem.SeverityLevel.Error, ConfigUtils.appendToPath(path, key),
                            object.origin(), "Missing required key " + key);
                }
            }
            for (Map.Entry<String, ConfigValue> e : object.entrySet()) {
                String keyPath = ConfigUtils.appendToPath(path, e.getKey());
                Schema keySchema = s.forKey(e.getKey());
                if (keySchema != null) {
                    check(keySchema, e.getValue(), keyPath, problems);
                } else if (s.properties != null) {
                    problems.add(ValidationProblem.SeverityLevel.Warning, keyPath, e.getValue().origin(),
                            "Unknown key " + e.getKey());
                }
            }
        } else if (value instanceof ConfigList && s.items != null) {
            ConfigList list = (ConfigList) value;
            for (int i = 0; i < list.size(); i++) {
                check(s.items, list.get(i), path + "[" + i + "]", problems);
            }
        }
    }
}
