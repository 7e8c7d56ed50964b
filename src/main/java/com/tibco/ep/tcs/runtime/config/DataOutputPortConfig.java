/*
 * Configuration of a data output port that adds nothing to DataInputOutputPortConfig; its
 * overrides only return this subtype so chained setters keep it, and HOCON reading and fillMap are
 * inherited.
 */
package com.tibco.ep.tcs.runtime.config;

import com.typesafe.config.Config;

public final class DataOutputPortConfig
extends
DataInputOutputPortConfig
{
    public DataOutputPortConfig()
    {
        super();
    }

    /**
     * Only the shared base keys are read; unlike the input port, no schema key is read here.
     */
    public DataOutputPortConfig(Config config)
    {
        super(config);
    }

    @Override
    public DataOutputPortConfig setName(String name)
    {
        super.setName(name);
        return this;
    }

    @Override
    public DataOutputPortConfig setPortNumber(int portNumber)
    {
        super.setPortNumber(portNumber);
        return this;
    }

    @Override
    public DataOutputPortConfig setRequired(boolean required)
    {
        super.setRequired(required);
        return this;
    }

    @Override
    public DataOutputPortConfig setDescription(String description)
    {
        super.setDescription(description);
        return this;
    }
}
