// Stand-in for the configuration library's schema reference: "classpath:/a/F.schema#name" or
// "/a/F.schema#name" (no "#name" = the type "root"), a named type of a schema file on the class path.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;

public class SchemaReference {

    /** Each schema file parsed once, by URL: every validation loads its schema and the files it refers to again. */
    private static final Map<String, Config> FILES = new ConcurrentHashMap<>();

    private final String uri;
    final String resource;
    final String name;
    Config file;

    public SchemaReference(String uri) throws ValidationException {
        if (uri == null) {
            throw new ValidationException("No schema reference");
        }
        this.uri = uri;
        int hash = uri.indexOf('#');
        String path = hash < 0 ? uri : uri.substring(0, hash);
        name = hash < 0 ? "root" : uri.substring(hash + 1);
        path = path.startsWith("classpath:") ? path.substring("classpath:".length()) : path;
        resource = path.startsWith("/") ? path.substring(1) : path;
    }

    /** Reads the file, once, through the given loader, else the context class loader, else this class's own. */
    void resolve(ClassLoader classLoader) throws ValidationException {
        if (file != null) {
            return;
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = classLoader != null ? classLoader : context != null ? context : SchemaReference.class.getClassLoader();
        URL url = loader.getResource(resource);
        if (url == null) {
            throw new ValidationException("Cannot read schema " + uri);
        }
        try {
            file = FILES.computeIfAbsent(url.toString(),
                    u -> ConfigFactory.parseURL(url, ConfigParseOptions.defaults().setOriginDescription(resource)));
        } catch (ConfigException e) {
            throw new ValidationException("Cannot parse schema " + uri + ": " + e.getMessage(), e);
        }
        checkName();
    }

    /** Another named type of the same file. */
    SchemaReference(SchemaReference base, String name) throws ValidationException {
        this.uri = "classpath:/" + base.resource + "#" + name;
        this.resource = base.resource;
        this.name = name;
        this.file = base.file;
        checkName();
    }

    private void checkName() throws ValidationException {
        if (!(file.root().get(name) instanceof ConfigObject)) {
            throw new ValidationException("Schema " + resource + " has no type " + name);
        }
    }

    ConfigObject definition() {
        return (ConfigObject) file.root().get(name);
    }

    @Override
    public String toString() {
        return uri;
    }
}
