// Stand-in for the engine's storage method of an operator's state, parsed from its parameter text.
package com.streambase.sb.client.internal;

import com.streambase.sb.operator.TypecheckException;

import java.util.Arrays;
import java.util.Locale;

public enum StorageMethod {
    MEMORY, TRANSACTIONAL_MEMORY, DISK;

    public static StorageMethod parse(String text) throws TypecheckException {
        String name = text.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        for (StorageMethod m : values()) {
            if (m.name().equals(name)) {
                return m;
            }
        }
        throw new TypecheckException("unknown storage method '" + text + "', expected one of "
            + Arrays.toString(values()).toLowerCase(Locale.ROOT));
    }
}
