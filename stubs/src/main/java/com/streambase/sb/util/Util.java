// Stand-in for the engine's general helpers: copying an object through its public clone().
package com.streambase.sb.util;

import com.streambase.sb.StreamBaseException;

public class Util {
    public static Object clone(Object o) throws StreamBaseException {
        try {
            return o.getClass().getMethod("clone").invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new StreamBaseException("cannot clone " + o + ": " + e);
        }
    }
}
