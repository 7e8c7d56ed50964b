// Stand-in for the engine's located string: a string with the place it came from; equal by the string.
package com.streambase.sb.util;

public class LocatedString {
    private final String string;

    private LocatedString(String string) {
        this.string = string;
    }

    public static LocatedString wrap(String string) {
        return new LocatedString(string);
    }

    /** The string as found in source (the owning IR object); the place is not kept. */
    public static LocatedString wrap(String string, Object source) {
        return new LocatedString(string);
    }

    public String getString() {
        return string;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocatedString && java.util.Objects.equals(string, ((LocatedString) o).string);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(string);
    }
}
