/*
 * Data-output block settings that add no fields to DataInputOutputBlockMetaDataConfig; the
 * overrides only narrow setter return types so chained calls stay typed as this class, and
 * copying, HOCON reading and fillMap are all inherited.
 */
package com.tibco.ep.tcs.runtime.config;

import com.typesafe.config.Config;

public class DataOutputBlockMetaDataConfig
extends
DataInputOutputBlockMetaDataConfig
{
    public DataOutputBlockMetaDataConfig()
    {
        super();
    }

    public DataOutputBlockMetaDataConfig(
            IDataOutputBlockMetaData source)
    {
        super(source);
    }

    public DataOutputBlockMetaDataConfig(Config config)
    {
        super(config);
    }

    @Override
    public DataOutputBlockMetaDataConfig setCustomAdapterConfigProducerClass(
            String customAdapterConfigProducerClass)
    {
        super.setCustomAdapterConfigProducerClass(customAdapterConfigProducerClass);
        return this;
    }

    @Override
    public DataOutputBlockMetaDataConfig setConfigurationSchema(
            String configurationSchema)
    {
        super.setConfigurationSchema(configurationSchema);
        return this;
    }

    /**
     * Public constant with the value DATA_OUTPUT for this block kind.
     */
    public static final String DATA_OUTPUT_TYPE = "DATA_OUTPUT";
}
