/*
 * Shared base for data port configs, adding an optional name and port number to BasePortConfig.
 * Settings come from HOCON or from chained setters. fillMap writes them after the base properties
 * and leaves out any that are still unset.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.Config;

import java.util.Map;

public abstract class DataInputOutputPortConfig
extends
BasePortConfig
{
    private static final String      NAME_PROP        = "name";
    private static final String      PORT_NUMBER_PROP = "portNumber";

    private String                   name;
    /**
     * Starts at UNSET_PORT_NUMBER (-1), so a port built without a number can be told apart from
     * port 0.
     */
    private int                      portNumber       = UNSET_PORT_NUMBER;

    public DataInputOutputPortConfig()
    {
        super();
    }

    public DataInputOutputPortConfig(Config config)
    {
        super(config);
        name = ConfigUtils.getString(config, NAME_PROP);
        // UNSET_PORT_NUMBER is passed to ConfigUtils.getInt as its default argument.
        portNumber = ConfigUtils.getInt(config, PORT_NUMBER_PROP, UNSET_PORT_NUMBER);
    }

    public String getName()
    {
        return name;
    }

    public DataInputOutputPortConfig setName(String name)
    {
        this.name = name;
        return this;
    }

    public int getPortNumber()
    {
        return portNumber;
    }

    public DataInputOutputPortConfig setPortNumber(int portNumber)
    {
        this.portNumber = portNumber;
        return this;
    }

    @Override
    public DataInputOutputPortConfig setRequired(boolean required)
    {
        super.setRequired(required);
        return this;
    }

    @Override
    public DataInputOutputPortConfig setDescription(String description)
    {
        super.setDescription(description);
        return this;
    }

    @Override
    protected void fillMap(Map<String, Object> props)
    {
        super.fillMap(props);
        if (name != null)
        {
            props.put(NAME_PROP, name);
        }
        // -1 is the unset marker, so portNumber 2 is written as 2, while an explicitly set -1 is
        // left out just as if it had never been set.
        if (portNumber != UNSET_PORT_NUMBER)
        {
            props.put(PORT_NUMBER_PROP, portNumber);
        }
    }

    public static final int UNSET_PORT_NUMBER = -1;
}
