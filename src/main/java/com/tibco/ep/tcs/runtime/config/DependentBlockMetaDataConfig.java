/*
 * Settings of a block that has a parent block: the parent block ID plus an ordered list of parent
 * configuration transformations, added to what BlockMetaDataConfig keeps. An instance is built
 * empty and filled through chained setters, copied from an IDependentBlockMetaData, or read from
 * HOCON. fillMap writes it back as a property map after the base properties. A missing
 * transformation section stays null, which is distinct from an empty list, and is left out of the
 * output.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DependentBlockMetaDataConfig
extends
BlockMetaDataConfig
{
    /**
     * Keys shared by the Config constructor and fillMap, so a map written by fillMap uses the
     * names the constructor reads.
     */
    private static final String PARENT_BLOCK_ID_PROP = "parentBlockID";
    private static final String PARENT_CONFIG_TRANSFORMATIONS_PROP = "parentConfigurationTransformations";
    
    private String parentBlockID;
    /**
     * Null means no transformations were given; addParentConfigurationTransformation creates the
     * list on first use.
     */
    private List<TransformationConfig> parentConfigurationTransformations;
    
    public DependentBlockMetaDataConfig()
    {
        super();
    }

    /**
     * Wraps each source transformation in a new TransformationConfig in array order; a null array
     * leaves the field null rather than empty.
     */
    public DependentBlockMetaDataConfig(
            IDependentBlockMetaData source)
    {
        super(source);
        parentBlockID = source.getParentBlockID();
        final ITransformation[] sourceParentConfigurationTransformations = source.getParentConfigurationTransformations();
        if(sourceParentConfigurationTransformations != null)
        {
            parentConfigurationTransformations = Arrays.stream(sourceParentConfigurationTransformations).map(t->new TransformationConfig(t)).
               collect(Collectors.toCollection(ArrayList::new));
        }
        else
        {
            parentConfigurationTransformations = null;
        }
    }

    public DependentBlockMetaDataConfig(Config config)
    {
        super(config);
        parentBlockID = ConfigUtils.getString(config,PARENT_BLOCK_ID_PROP);
        // A null result from ConfigUtils.getConfigList is treated as a missing section; otherwise
        // the elements are converted in list order.
        final List<? extends Config> sourceParentConfigurationTransformations = ConfigUtils.getConfigList(config, PARENT_CONFIG_TRANSFORMATIONS_PROP);
        if(sourceParentConfigurationTransformations != null)
        {
            parentConfigurationTransformations = sourceParentConfigurationTransformations.stream().
                    map(t->new TransformationConfig(t)).
                    collect(Collectors.toCollection(ArrayList::new));
        }
        else
        {
            parentConfigurationTransformations = null;
        }
    }
    
    public String getParentBlockID()
    {
        return parentBlockID;
    }

    public DependentBlockMetaDataConfig setParentBlockID(String parentBlockID)
    {
        this.parentBlockID = parentBlockID;
        return this;
    }

    /**
     * Returns the field itself, not a copy, so changes made by the caller show up in later fillMap
     * output; may be null.
     */
    public List<TransformationConfig> getParentConfigurationTransformations()
    {
        return parentConfigurationTransformations;
    }

    /**
     * Keeps the given list itself, so later add calls append to that same list.
     */
    public DependentBlockMetaDataConfig setParentConfigurationTransformations(
            List<TransformationConfig> parentConfigurationTransformations)
    {
        this.parentConfigurationTransformations = parentConfigurationTransformations;
        return this;
    }
    
    /**
     * Appends after any existing entries and keeps repeats; the assert is checked only when
     * assertions are enabled.
     */
    public DependentBlockMetaDataConfig addParentConfigurationTransformation(
            TransformationConfig parentConfigurationTransformation)
    {
        assert (parentConfigurationTransformation != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"parentConfigurationTransformation");
        if(parentConfigurationTransformations == null)
        {
            parentConfigurationTransformations = new ArrayList<>();
        }
        parentConfigurationTransformations.add(parentConfigurationTransformation);
        return this;
    }
    
    @Override
    public DependentBlockMetaDataConfig setConfigurationSchema(
            String configurationSchema)
    {
        super.setConfigurationSchema(configurationSchema);
        return this;
    }

    /**
     * Example: parentBlockID b1 and two transformations give props with parentBlockID set to b1
     * and parentConfigurationTransformations as a two-element list of maps in list order, each
     * filled by that transformation's fillMap; null fields write no key.
     */
    @Override
    protected void fillMap(Map<String, Object> props)
    {
        super.fillMap(props);
        if(parentBlockID != null)
        {
            props.put(PARENT_BLOCK_ID_PROP,parentBlockID);
        }
        if(parentConfigurationTransformations != null)
        {
            List<Map<String, Object>> propList = new ArrayList<Map<String,Object>>();
            for(TransformationConfig parentConfigurationTransformation: parentConfigurationTransformations)
            {
                Map<String,Object> transformationProps = new HashMap<>();
                parentConfigurationTransformation.fillMap(transformationProps);
                propList.add(transformationProps);
            }
            props.put(PARENT_CONFIG_TRANSFORMATIONS_PROP,propList);
        }
    }

    /**
     * Public constant with the value DEPENDENT for this block kind.
     */
    public static final String DEPENDENT_TYPE = "DEPENDENT";
}
