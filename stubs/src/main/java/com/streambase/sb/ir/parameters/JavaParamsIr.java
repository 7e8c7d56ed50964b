// Stand-in for the engine's Java operator/adapter parameters: class, start flag, storage method and
// the bean properties to set.
package com.streambase.sb.ir.parameters;

import com.streambase.sb.client.internal.StorageMethod;
import com.streambase.sb.ir.Property;

import java.util.LinkedHashMap;
import java.util.Map;

public class JavaParamsIr {
    private final Property<String> javaClass = new Property<>();
    private final Property<Boolean> startWithApp = new Property<>(Boolean.TRUE);
    private final Property<StorageMethod> storageMethod = new Property<>();
    private final Map<String, String> remainder = new LinkedHashMap<>();

    public Property<String> javaClass() {
        return javaClass;
    }

    public Property<Boolean> startWithApp() {
        return startWithApp;
    }

    public Property<StorageMethod> storageMethod() {
        return storageMethod;
    }

    public Map<String, String> remainder() {
        return remainder;
    }
}
