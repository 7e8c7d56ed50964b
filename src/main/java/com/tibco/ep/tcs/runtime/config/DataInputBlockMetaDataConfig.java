/*
 * Data-input block settings that add no fields to DataInputOutputBlockMetaDataConfig; the
 * overrides only narrow setter return types so chained calls stay typed as this class, and
 * copying, HOCON reading and fillMap are all inherited.
 */
package com.tibco.ep.tcs.runtime.config;

import com.typesafe.config.Config;

public class DataInputBlockMetaDataConfig
extends
DataInputOutputBlockMetaDataConfig
{
    public DataInputBlockMetaDataConfig()
    {
        super();
    }

    public DataInputBlockMetaDataConfig(
            IDataInputBlockMetaData source)
    {
        super(source);
    }

    public DataInputBlockMetaDataConfig(Config config)
    {
        super(config);
    }

    @Override
    public DataInputBlockMetaDataConfig setCustomAdapterConfigProducerClass(
            String customAdapterConfigProducerClass)
    {
        super.setCustomAdapterConfigProducerClass(customAdapterConfigProducerClass);
        return this;
    }

    @Override
    public DataInputBlockMetaDataConfig setConfigurationSchema(
            String configurationSchema)
    {
        super.setConfigurationSchema(configurationSchema);
        return this;
    }

    /**
     * Public constant with the value DATA_INPUT for this block kind.
     */
    public static final String DATA_INPUT_TYPE = "DATA_INPUT";
}
