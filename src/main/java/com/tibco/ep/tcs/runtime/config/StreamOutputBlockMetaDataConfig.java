/*
 * Block metadata for stream output blocks whose configuration schema is always the classpath
 * resource SCHEMA. Each constructor hands SCHEMA to the superclass regardless of the source or
 * Config given, and setConfigurationSchema leaves the stored value unchanged.
 */
package com.tibco.ep.tcs.runtime.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigValueFactory;

import java.util.Map;

public class StreamOutputBlockMetaDataConfig extends BlockMetaDataConfig
{
    public static final String STREAM_OUTPUT_TYPE = "STREAM_OUTPUT";
    private static final String SCHEMA = "/com/tibco/ep/tcs/runtime/config/StreamOutputConfig.schema";

    public StreamOutputBlockMetaDataConfig()
    {
        super.setConfigurationSchema(SCHEMA);
    }

    public
    StreamOutputBlockMetaDataConfig(
        IStreamOutputBlockMetaData source
        )
    {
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
    StreamOutputBlockMetaDataConfig(
        Config config
        )
    {
        // The superclass reads a fresh Config containing just SCHEMA under its schema key, not the
        // config argument.
        super(ConfigFactory.empty().withValue(CONFIGURATION_SCHEMA_PROP, ConfigValueFactory.fromAnyRef(SCHEMA)));
    }

    /**
     * The argument is discarded and this is returned, so chained calls still work but the schema
     * stays SCHEMA.
     */
    @Override
    public StreamOutputBlockMetaDataConfig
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
