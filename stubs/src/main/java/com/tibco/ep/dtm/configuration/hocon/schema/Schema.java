// Stand-in for the configuration library's schema node (format: DESIGN.md section 3.2): types,
// properties, items, values, required keys, default, enum, and a ref to another named type.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

public class Schema {

    public enum Type {
        OBJECT, ARRAY, STRING, BOOLEAN, INTEGER, NUMBER, INTEGER_WITH_UNIT_SUFFIX, NULL
    }

    private final SchemaReference reference;
    List<Type> types;
    Map<String, Schema> properties;
    Schema items;
    Schema values;
    List<String> required = new ArrayList<>();
    ConfigValue defaultValue;
    List<Object> enumValues;
    Schema ref;

    private Schema(SchemaReference reference) {
        this.reference = reference;
    }

    public SchemaReference getRootSchemaReference() {
        return reference;
    }

    /** The node that defines this one: the end of its chain of refs. */
    Schema target() {
        return ref == null ? this : ref.target();
    }

    /** The schema of a key of this object node: the property of that name, else the one for free keys. */
    Schema forKey(String key) {
        return properties != null && properties.containsKey(key) ? properties.get(key) : values;
    }

    /** Its own enum, else that of the node it refers to (null: any value of its types). */
    List<Object> enumValues() {
        return enumValues != null || ref == null ? enumValues : ref.enumValues();
    }

    /** Its own required keys and those of the nodes it refers to. */
    Set<String> required() {
        Set<String> keys = new LinkedHashSet<>(required);
        if (ref != null) {
            keys.addAll(ref.required());
        }
        return keys;
    }

    /** Its own types, else those of the node it refers to (null: any value). */
    List<Type> types() {
        return types != null || ref == null ? types : ref.types();
    }

    /** Loads the named type of a reference; format errors go into problems. Types already loaded come from cache. */
    static Schema load(SchemaReference sr, ClassLoader loader, Map<String, Schema> cache,
            ValidationProblemList problems) throws ValidationException {
        sr.resolve(loader);
        String key = sr.resource + "#" + sr.name;
        Schema s = cache.get(key);
        if (s == null) {
            s = new Schema(sr);
            cache.put(key, s);
            s.fill(sr.definition(), sr, sr.name, loader, cache, problems);
        }
        return s;
    }

    private void fill(ConfigObject def, SchemaReference file, String where, ClassLoader loader,
            Map<String, Schema> cache, ValidationProblemList problems) {
        ConfigValue r = def.get("ref");
        if (r != null) {
            String text = String.valueOf(r.unwrapped());
            try {
                ref = load(text.startsWith("#") ? new SchemaReference(file, text.substring(1))
                        : new SchemaReference(text), loader, cache, problems);
            } catch (ValidationException e) {
                problems.add(ValidationProblem.SeverityLevel.Error, where, r.origin(), e.getMessage());
            }
        }
        ConfigValue t = def.get("type");
        if (t != null) {
            types = new ArrayList<>();
            for (Object name : t instanceof ConfigList ? ((ConfigList) t).unwrapped() : List.of(t.unwrapped())) {
                Type type = typeOf(String.valueOf(name));
                if (type == null) {
                    problems.add(ValidationProblem.SeverityLevel.Error, where, t.origin(), "Unknown type name " + name);
                } else {
                    types.add(type);
                }
            }
        }
        if (def.get("properties") instanceof ConfigObject) {
            properties = new LinkedHashMap<>();
            for (Map.Entry<String, ConfigValue> e : ((ConfigObject) def.get("properties")).entrySet()) {
                String key = e.getKey();
                properties.put(key, child(e.getValue(), file, where + "." + key, loader, cache, problems));
            }
        }
        items = child(def.get("items"), file, where + "[]", loader, cache, problems);
        values = child(def.get("values"), file, where + ".*", loader, cache, problems);
        if (def.get("required") instanceof ConfigList) {
            ((ConfigList) def.get("required")).unwrapped().forEach(k -> required.add(String.valueOf(k)));
        }
        defaultValue = def.get("default");
        if (def.get("enum") instanceof ConfigList) {
            enumValues = ((ConfigList) def.get("enum")).unwrapped();
        }
    }

    private Schema child(ConfigValue def, SchemaReference file, String where, ClassLoader loader,
            Map<String, Schema> cache, ValidationProblemList problems) {
        if (def == null) {
            return null;
        }
        Schema s = new Schema(reference);
        if (def instanceof ConfigObject) {
            s.fill((ConfigObject) def, file, where, loader, cache, problems);
        } else {
            problems.add(ValidationProblem.SeverityLevel.Error, where, def.origin(), "A schema must be an object");
        }
        return s;
    }

    private static Type typeOf(String name) {
        for (Type t : Type.values()) {
            if (t.name().replace("_", "").equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    /** Whether a value (not null) is of the given type. */
    static boolean matches(Type type, ConfigValue v) {
        ConfigValueType vt = v.valueType();
        switch (type) {
        case OBJECT:
            return vt == ConfigValueType.OBJECT;
        case ARRAY:
            return vt == ConfigValueType.LIST;
        case STRING:
            return vt == ConfigValueType.STRING;
        case BOOLEAN:
            return vt == ConfigValueType.BOOLEAN;
        case NUMBER:
            return vt == ConfigValueType.NUMBER;
        case INTEGER:
            return v.unwrapped() instanceof Integer || v.unwrapped() instanceof Long;
        case INTEGER_WITH_UNIT_SUFFIX:
            if (vt == ConfigValueType.STRING) {
                try {
                    v.atKey("v").getBytes("v");
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            }
            return v.unwrapped() instanceof Integer || v.unwrapped() instanceof Long;
        default:
            return vt == ConfigValueType.NULL;
        }
    }
}
