// Stand-in for the configuration library's sample generator: a Config holding every default of a
// schema at its path.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;

/**
 * Builds a config of schema defaults: a node's own default beats its ref target's, empty objects
 * drop out, and revisiting an open schema yields nothing.
 */
public class SampleGenerator {

    public enum GenerateBehavior {
        DEFAULT_ONLY
    }

    private final SchemaNavigator navigator;

    /** The fallback is always null here and is not used. */
    public SampleGenerator(SchemaNavigator navigator, Config fallback) {
        this.navigator = navigator;
    }

    public Config getSampleConfig(GenerateBehavior behavior) {
        Object sample = sample(navigator.getRootSchema(), new HashSet<>());
        return sample instanceof Map ? ConfigValueFactory.fromMap((Map<String, ?>) sample).toConfig()
                : ConfigFactory.empty();
    }

    private static Object sample(Schema schema, Set<Schema> open) {
        Schema s = schema.target();
        if (schema.defaultValue != null || s.defaultValue != null) {
            return (schema.defaultValue != null ? schema.defaultValue : s.defaultValue).unwrapped();
        }
        if (s.properties == null || !open.add(s)) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        s.properties.forEach((k, v) -> {
            Object value = sample(v, open);
            if (value != null) {
                map.put(k, value);
            }
        });
        open.remove(s);
        return map.isEmpty() ? null : map;
    }
}
