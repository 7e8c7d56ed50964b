// Stand-in for the engine's module parameter bindings: bound values over module defaults over
// the engine's operator parameters (a null value falls through to the next).
package com.streambase.sb.ir;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.util.LocatedString;
import com.streambase.sb.util.LocatedStringMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModuleParameterBindingsIr {
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Map<String, String> defaults = new LinkedHashMap<>();
    private final Map<String, String> operatorParams = new LinkedHashMap<>();

    public ModuleParameterBindingsIr() {
    }

    public ModuleParameterBindingsIr(LocatedStringMap operatorParams, Object unused, LocatedStringMap defaults,
        LocatedStringMap values) {
        copy(operatorParams, this.operatorParams);
        copy(defaults, this.defaults);
        copy(values, this.values);
    }

    private static void copy(LocatedStringMap from, Map<String, String> to) {
        from.forEach((k, v) -> to.put(k.getString(), v == null ? null : v.getString()));
    }

    public void setParam(String name, String value) {
        values.put(name, value);
    }

    /** The bound values alone, in binding order. */
    public Map<String, String> getBoundValues() {
        return values;
    }

    /** The three maps, highest precedence first. */
    private List<Map<String, String>> layers() {
        return List.of(values, defaults, operatorParams);
    }

    public Iterable<LocatedString> getAllKeys() {
        Map<String, LocatedString> keys = new LinkedHashMap<>();
        for (Map<String, String> m : layers()) {
            m.keySet().forEach(k -> keys.putIfAbsent(k, LocatedString.wrap(k)));
        }
        return keys.values();
    }

    public String get(String name) throws StreamBaseException {
        for (Map<String, String> m : layers()) {
            String value = m.get(name);
            if (value != null) {
                return value;
            }
        }
        throw new StreamBaseException("module parameter " + name + " has no value");
    }
}
