/*
 * Block metadata for stream input blocks whose configuration schema is pinned to the single
 * classpath resource SCHEMA. Every constructor supplies SCHEMA to the superclass whatever source
 * or Config is passed, and setConfigurationSchema keeps the existing value.
 */
package com.tibco.ep.tcs.runtime.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;

import java.util.Map;

public class StreamInputBlockMetaDataConfig extends BlockMetaDataConfig
{
    public static final String STREAM_INPUT_TYPE = "STREAM_INPUT";
    private static final String SCHEMA = "/com/tibco/ep/tcs/runtime/config/StreamInputConfig.schema";

    public StreamInputBlockMetaDataConfig()
    {
        super.setConfigurationSchema(SCHEMA);
    }

    public
    StreamInputBlockMetaDataConfig(
        IStreamInputBlockMetaData source
        )
    {
        // The superclass is given an anonymous IBlockMetaDataWithSchema that reports only SCHEMA,
        // so SCHEMA is the path it copies.
        super(new IBlockMetaDataWithSchema()
        {
            @Override
            public String getConfigurationSchema()
            {
                return SCHEMA;
            }
        });
    }

    public
    StreamInputBlockMetaDataConfig(
        Config config
        )
    {
        // A one-entry Config holds SCHEMA under the superclass's schema key, so the superclass
        // reads that path instead of anything in the given config.
        super(ConfigFactory.empty().withValue(CONFIGURATION_SCHEMA_PROP, ConfigValueFactory.fromAnyRef(SCHEMA)));
    }

    /**
     * Returns without storing the argument, which keeps the schema fixed after construction.
     */
    @Override
    public StreamInputBlockMetaDataConfig
    setConfigurationSchema(
        String configurationSchema
        )
    {
        return this;
    }

    @Override
    protected void
    fillMap(
        Map<String, Object> props
        )
    {
    }
}
