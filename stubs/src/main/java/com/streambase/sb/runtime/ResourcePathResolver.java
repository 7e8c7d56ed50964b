// Stand-in for the engine's resource path resolver: opens class path resources through the
// thread's context class loader (else this class's loader).
package com.streambase.sb.runtime;

import java.io.InputStream;

public class ResourcePathResolver {
    public InputStream open(String resourcePath) {
        return contextLoader().getResourceAsStream(resourcePath);
    }

    static ClassLoader contextLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ResourcePathResolver.class.getClassLoader();
    }
}
