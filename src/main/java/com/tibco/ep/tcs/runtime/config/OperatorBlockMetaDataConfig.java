/*
 * Extends block metadata with the class name of a custom operator producer. The name is copied
 * from an IOperatorBlockMetaData or read from a HOCON Config after the superclass has taken its
 * own properties from the same input. Setters return this for chaining, and fillMap adds the
 * producer class name after the superclass entries.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.Config;

import java.util.Map;

public class OperatorBlockMetaDataConfig extends BlockMetaDataConfig
{
    public static final String OPERATOR_TYPE = "OPERATOR"; //$NON-NLS-1$

    private static final String CUSTOM_OPERATOR_PRODUCER_CLASS_PROP = "customOperatorProducerClass"; //$NON-NLS-1$

    private String customOperatorProducerClass;

    public
    OperatorBlockMetaDataConfig()
    {
        super();
    }

    public
    OperatorBlockMetaDataConfig(
        IOperatorBlockMetaData source
        )
    {
        super(source);
        // The superclass constructor has already run on the same source, so only the producer
        // class name is copied here.
        this.customOperatorProducerClass = source.getCustomOperatorProducerClass();
    }

    public
    OperatorBlockMetaDataConfig(
        Config config
        )
    {
        super(config);
        this.customOperatorProducerClass = ConfigUtils.getString(config, CUSTOM_OPERATOR_PRODUCER_CLASS_PROP);
    }

    public String
    getCustomOperatorProducerClass()
    {
        return this.customOperatorProducerClass;
    }

    public OperatorBlockMetaDataConfig
    setCustomOperatorProducerClass(
        String customOperatorProducerClass
        )
    {
        this.customOperatorProducerClass = customOperatorProducerClass;
        return this;
    }

    /**
     * Overridden so a chain that starts with setConfigurationSchema still returns this subclass
     * type.
     */
    @Override
    public OperatorBlockMetaDataConfig
    setConfigurationSchema(
        String configurationSchema
        )
    {
        super.setConfigurationSchema(configurationSchema);
        return this;
    }

    @Override
    protected void
    fillMap(
        Map<String, Object> props
        )
    {
        super.fillMap(props);
        // The key is omitted when no producer class is set, so the map never holds a null value
        // for it.
        if (this.customOperatorProducerClass != null)
        {
            props.put(CUSTOM_OPERATOR_PRODUCER_CLASS_PROP, this.customOperatorProducerClass);
        }
    }
}
