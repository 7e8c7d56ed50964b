// Stand-in for the engine's map of located strings (operator parameters by name).
package com.streambase.sb.util;

import java.util.HashMap;

public class LocatedStringMap extends HashMap<LocatedString, LocatedString> {
    private static final long serialVersionUID = 1L;
}
