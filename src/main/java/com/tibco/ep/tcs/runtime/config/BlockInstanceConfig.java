/*
 * Holds one block instance's ID, label, description, configuration text and optional inline
 * metadata. The object is filled either from an IBlockInstance or from a HOCON Config, and the
 * inherited toHOCON writes it back out through fillMap. The metadata is handed to the
 * BlockMetaDataConfig factories when read and to its static toHOCON when written, so it is nested
 * with its type tag and can be rebuilt later. A null field means "absent": fillMap skips it, so an
 * absent key stays absent over a round trip.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.Map;

/**
 * This class represents a block instance configuration object that can be merged with an
 * HOCON configuration or is the result of generating an HOCON configuration from a CDD.
 *
 */
public class BlockInstanceConfig extends BaseConfig
{
    /**
     * These keys are both read by the Config constructor and written by fillMap, so a rename on
     * one side alone breaks the round trip.
     */
    private static final String BLOCK_ID_PROP = "blockID";
    private static final String LABEL_PROP = "label";
    private static final String DESCRIPTION_PROP = "description";
    private static final String CONFIGURATION_PROP = "configuration";
    private static final String BLOCK_META_DATA_PROP = "blockMetaData";

    // members
    private String blockID;
    private String label;
    private String description;
    private String configuration;
    /**
     * Null when the block has no inline metadata; otherwise it holds the concrete subclass chosen
     * by the factory.
     */
    private BlockMetaDataConfig blockMetaData;

    /**
     * Default constructor.
     */
    public BlockInstanceConfig()
    {
        // default constructor
    }

    /**
     * Initialize the <code>BlockInstanceConfig</code> object with values from the given
     * <code>IBlockInstance</code> object.
     *
     * @param source the <code>IBlockInstance</code> object used to get the values
     *               used to initialize our object.
     */
    public BlockInstanceConfig(IBlockInstance source)
    {
        assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source");

        blockID = source.getBlockID();
        label = source.getLabel();
        description = source.getDescription();
        configuration = source.getConfiguration();
        // Only inline metadata is copied, and the factory picks the subclass from the interface
        // the source implements.
        IBlockMetaData sourceBlockMetaData = source.getInlineBlockMetaData();
        if (sourceBlockMetaData != null)
            blockMetaData = BlockMetaDataConfig.makeBlockMetaDataConfig(sourceBlockMetaData);
        else
            blockMetaData = null;
    }

    /**
     * Initialize the <code>BlockInstanceConfig</code> object with the contents of
     * the given <code>Config</code>.
     *
     * @param config the <code>Config</code> whose value are used to initialize our object.
     */
    public BlockInstanceConfig(Config config)
    {
        assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");

        blockID = ConfigUtils.getString(config, BLOCK_ID_PROP);
        label = ConfigUtils.getString(config, LABEL_PROP);
        description = ConfigUtils.getString(config, DESCRIPTION_PROP);
        configuration = ConfigUtils.getString(config, CONFIGURATION_PROP);
        // The nested object must be in the wrapped form that makeBlockMetaDataConfig(Config)
        // reads: a metaDataType key plus a key for that kind holding its fields.
        Config sourceBlockMetaData = ConfigUtils.getConfig(config, BLOCK_META_DATA_PROP);
        if (sourceBlockMetaData != null)
            blockMetaData = BlockMetaDataConfig.makeBlockMetaDataConfig(sourceBlockMetaData);
        else
            blockMetaData = null;
    }

    public String getBlockID()
    {
        return blockID;
    }

    public BlockInstanceConfig setBlockID(String blockID)
    {
        this.blockID = blockID;
        return this;
    }

    public String getLabel()
    {
        return label;
    }

    public BlockInstanceConfig setLabel(String label)
    {
        this.label = label;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public BlockInstanceConfig setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public String getConfiguration()
    {
        return configuration;
    }

    public BlockInstanceConfig setConfiguration(String configuration)
    {
        this.configuration = configuration;
        return this;
    }

    public BlockMetaDataConfig getBlockMetaData()
    {
        return blockMetaData;
    }

    public BlockInstanceConfig setBlockMetaData(BlockMetaDataConfig blockMetaData)
    {
        this.blockMetaData = blockMetaData;
        return this;
    }

    @Override
    protected void fillMap(Map<String, Object> props)
    {
        // Null fields are left out rather than written as null values.
        if (blockID != null)
            props.put(BLOCK_ID_PROP, blockID);
        if (label != null)
            props.put(LABEL_PROP, label);
        if (description != null)
            props.put(DESCRIPTION_PROP, description);
        if (configuration != null)
            props.put(CONFIGURATION_PROP, configuration);
        // The static toHOCON is used rather than the inherited instance one, so the metaDataType
        // tag and wrapper key are written and the Config constructor can read them back. root()
        // turns the Config into an object value that fromMap nests under the key.
        if (blockMetaData != null)
            props.put(BLOCK_META_DATA_PROP, BlockMetaDataConfig.toHOCON(blockMetaData).root());
    }
}
