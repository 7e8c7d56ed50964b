package com.tibco.ep.tcs.runtime.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is the base class for all configuration object that can be merged with an
 * HOCON configuration or is the result of generating an HOCON configuration from a CDD.
 *
 */
public abstract class BaseConfig
{
    /**
     * Builds a new map on every call from what the subclasses put in fillMap. If nothing is set,
     * the result is an empty Config.
     */
    public Config toHOCON()
    {
        Map<String, Object> props = new HashMap<>();
        fillMap(props);
        return ConfigValueFactory.fromMap(props).toConfig();
    }

    protected abstract void fillMap(Map<String, Object> props);
}
