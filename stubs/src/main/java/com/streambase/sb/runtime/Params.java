// Stand-in for the engine's generation parameters (name/value pairs handed to the application generator).
package com.streambase.sb.runtime;

import java.util.LinkedHashMap;

public class Params extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
