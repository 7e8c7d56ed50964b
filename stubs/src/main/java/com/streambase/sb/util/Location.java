// Stand-in for the engine's source location; NOWHERE stands for "no source".
package com.streambase.sb.util;

public class Location {
    public static final Location NOWHERE = new Location();

    private Location() {
    }
}
