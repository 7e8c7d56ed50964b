/*
 * Shared base for data input and data output blocks that adds one optional setting to
 * BlockMetaDataConfig: the name of a custom adapter config producer class. The value is copied
 * from an IDataInputOutputBlockMetaData, read from HOCON, or set directly. fillMap writes it after
 * the base properties, and only when it is not null.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.Config;

import java.util.Map;

/**
 * Configuration of a data input or data output block on a block meta data. 
 */
public abstract class DataInputOutputBlockMetaDataConfig
extends
BlockMetaDataConfig
{
    private static final String CUSTOM_ADAPTER_CONFIG_PRODUCER_CLASS_PROP = "customAdapterConfigProducerClass";
    
    private String customAdapterConfigProducerClass;

    public DataInputOutputBlockMetaDataConfig()
    {
        super();
    }

    public DataInputOutputBlockMetaDataConfig(
            IDataInputOutputBlockMetaData source)
    {
        super(source);
        customAdapterConfigProducerClass = source.getCustomAdapterConfigProducerClass();
    }

    /**
     * Reads the class name through ConfigUtils.getString after the base constructor has read the
     * shared block keys.
     */
    public DataInputOutputBlockMetaDataConfig(Config config)
    {
        super(config);
        customAdapterConfigProducerClass = ConfigUtils.getString(config, CUSTOM_ADAPTER_CONFIG_PRODUCER_CLASS_PROP);
    }

    public String getCustomAdapterConfigProducerClass()
    {
        return customAdapterConfigProducerClass;
    }

    /**
     * Returns this base type; the two subclasses override it to return themselves for chaining.
     */
    public DataInputOutputBlockMetaDataConfig setCustomAdapterConfigProducerClass(
            String customAdapterConfigProducerClass)
    {
        this.customAdapterConfigProducerClass = customAdapterConfigProducerClass;
        return this;
    }

    @Override
    public DataInputOutputBlockMetaDataConfig setConfigurationSchema(
            String configurationSchema)
    {
        super.setConfigurationSchema(configurationSchema);
        return this;
    }

    /**
     * A null class name leaves the key out of props entirely, so a later reader sees it as unset
     * rather than as an empty value.
     */
    @Override
    protected void fillMap(Map<String, Object> props)
    {
        super.fillMap(props);
        if(customAdapterConfigProducerClass != null)
        {
            props.put(CUSTOM_ADAPTER_CONFIG_PRODUCER_CLASS_PROP,customAdapterConfigProducerClass);
        }
    }
}
