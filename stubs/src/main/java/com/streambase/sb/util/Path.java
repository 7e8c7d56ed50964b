// Stand-in for the engine's dotted path of names (such as an operator's qualified name).
package com.streambase.sb.util;

import java.util.List;

public class Path {
    private final List<String> components;

    public Path(String path) {
        components = List.of(path.split("\\."));
    }

    public List<String> getComponents() {
        return components;
    }
}
