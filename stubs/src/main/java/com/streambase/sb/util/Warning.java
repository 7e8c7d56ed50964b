// Stand-in for the engine's typecheck warning; toString() is the problem text.
package com.streambase.sb.util;

public class Warning {
    private final String text;

    public Warning(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
