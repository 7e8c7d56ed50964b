// Stand-in for the configuration library's HOCON helpers: typed getters that return null
// (or the given default) for an absent path, path joining and reader parsing.
package com.tibco.ep.dtm.configuration.hocon.util;

import java.io.Reader;
import java.util.List;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigValue;

public class ConfigUtils {

    public static String getString(Config config, String path) {
        return config.hasPath(path) ? config.getString(path) : null;
    }

    public static boolean getBoolean(Config config, String path, boolean defaultValue) {
        return config.hasPath(path) ? config.getBoolean(path) : defaultValue;
    }

    public static int getInt(Config config, String path, int defaultValue) {
        return config.hasPath(path) ? config.getInt(path) : defaultValue;
    }

    public static Config getConfig(Config config, String path) {
        return config.hasPath(path) ? config.getConfig(path) : null;
    }

    public static List<? extends Config> getConfigList(Config config, String path) {
        return config.hasPath(path) ? config.getConfigList(path) : null;
    }

    public static List<String> getStringList(Config config, String path) {
        return config.hasPath(path) ? config.getStringList(path) : null;
    }

    public static ConfigValue getConfigValue(Config config, String path) {
        return config.hasPath(path) ? config.getValue(path) : null;
    }

    /** Joins path elements with '.'; an empty base path is the root. */
    public static String appendToPath(String basePath, String... elements) {
        StringBuilder sb = new StringBuilder(basePath);
        for (String e : elements) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(e);
        }
        return sb.toString();
    }

    /** Parses and resolves HOCON text; origins read "flavor description: line". */
    public static Config parseReader(Reader reader, String originFlavor, String originDescription) {
        return ConfigFactory.parseReader(reader,
                ConfigParseOptions.defaults().setOriginDescription(originFlavor + " " + originDescription)).resolve();
    }
}
