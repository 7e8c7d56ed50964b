// Stand-in for the engine's module parameter declarations of an application.
package com.streambase.sb.runtime;

import com.streambase.sb.util.LocatedString;
import com.streambase.sb.util.LocatedStringMap;

import java.util.Map;

public class ModuleParameters {
    private final Map<String, String> defaults;

    public ModuleParameters(Map<String, String> defaults) {
        this.defaults = defaults;
    }

    public LocatedStringMap getDefaultParameterValues() {
        LocatedStringMap m = new LocatedStringMap();
        defaults.forEach((k, v) -> m.put(LocatedString.wrap(k), v == null ? null : LocatedString.wrap(v)));
        return m;
    }
}
