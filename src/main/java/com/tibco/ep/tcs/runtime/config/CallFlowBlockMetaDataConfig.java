/*
 * Holds the settings of a call-flow block on top of what BlockMetaDataConfig keeps: a flow
 * resource name, named input and output port maps, and an ordered list of substitution variable
 * transformations. An instance is filled in one of three ways: built empty and set through the
 * chained setters and add methods, copied from an ICallFlowBlockMetaData, or read from a HOCON
 * Config. fillMap turns it back into a plain nested property map. It runs the base class first and
 * then has each port and transformation fill its own sub-map. Sections that are absent stay null
 * throughout and are left out of the output.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CallFlowBlockMetaDataConfig
extends
BlockMetaDataConfig
{
    /**
     * Keys for reading from a Config and for writing in fillMap; both sides use these same
     * constants, so a map written by fillMap carries the keys the Config constructor looks for.
     */
    private static final String      FLOW_CONFIG_RESOURCE_NAME_PROP         = "fullyQualifiedFlowResourceName";
    private static final String      INPUT_PORTS_PROP                       = "inputPorts";
    private static final String      OUTPUT_PORTS_PROP                      = "outputPorts";
    private static final String      SVAR_TRANSFORMATIONS_PROP              = "substitutionVariableTransformations";

    private String                   fullyQualifiedFlowResourceName;
    /**
     * Port configs keyed by port name; null means the section was never given and fillMap omits
     * it, while an empty map is still written as an empty entry.
     */
    private Map<String, ModuleBlockPortConfig>                       inputPorts;
    private Map<String, ModuleBlockPortConfig>                       outputPorts;
    /**
     * Kept in order; null means absent, which is distinct from an empty list.
     */
    private List<TransformationConfig> substitutionVariableTransformations;

    public CallFlowBlockMetaDataConfig()
    {
        super();
    }

    /**
     * Wraps each source port in a new ModuleBlockPortConfig and each source transformation in a
     * new TransformationConfig; a null source map or array leaves the matching field null rather
     * than empty.
     */
    public CallFlowBlockMetaDataConfig(
            ICallFlowBlockMetaData source)
    {
        super(source);
        fullyQualifiedFlowResourceName = source.getFullyQualifiedFlowResourceName();
        final Map<String, IModuleBlockPort> sourceInputPorts = source.getInputPorts();
        if(sourceInputPorts != null)
        {
            // Collecting into a LinkedHashMap keeps the order in which the source map iterates its
            // entries; the merge function keeps the first value if two entries ever share a key.
            inputPorts = sourceInputPorts.entrySet().stream().collect(
                    Collectors.toMap(ent->ent.getKey(),ent->new ModuleBlockPortConfig(ent.getValue()),(a,b)->a,LinkedHashMap::new));
        }
        else
        {
            inputPorts = null;
        }
        final Map<String, IModuleBlockPort> sourceOutputPorts = source.getOutputPorts();
        if(sourceOutputPorts != null)
        {
            outputPorts = sourceOutputPorts.entrySet().stream().collect(
                    Collectors.toMap(ent->ent.getKey(),ent->new ModuleBlockPortConfig(ent.getValue()),(a,b)->a,LinkedHashMap::new));
        }
        else
        {
            outputPorts = null;
        }
        final ITransformation[] sourceSubstitutionVariableTransformations = source.getSubstitutionVariableTransformations();
        if(sourceSubstitutionVariableTransformations != null)
        {
            substitutionVariableTransformations = Arrays.stream(
                    sourceSubstitutionVariableTransformations).map(t->new TransformationConfig(t)).collect(Collectors.toCollection(ArrayList::new));
        }
        else
        {
            substitutionVariableTransformations = null;
        }
    }

    /**
     * Reads from HOCON: the flow name comes through ConfigUtils.getString, and each port section
     * is read only when hasPath finds it, which in the Typesafe library is false for both a
     * missing key and a null value.
     */
    public CallFlowBlockMetaDataConfig(Config config)
    {
        super(config);
        fullyQualifiedFlowResourceName = ConfigUtils.getString(config,FLOW_CONFIG_RESOURCE_NAME_PROP);
        if(config.hasPath(INPUT_PORTS_PROP))
        {
            // The value must be a HOCON object whose members are themselves objects; for example
            // inputPorts { in1 { ... } } yields one entry in1 built from the inner object, and any
            // other value type makes the cast throw ClassCastException.
            inputPorts = ((ConfigObject)config.root().get(INPUT_PORTS_PROP)).entrySet().stream().collect(
                    Collectors.toMap(ent->ent.getKey(),ent->new ModuleBlockPortConfig(((ConfigObject)ent.getValue()).toConfig()),(a,b)->a,LinkedHashMap::new));
        }
        else
        {
            inputPorts = null;
        }
        if(config.hasPath(OUTPUT_PORTS_PROP))
        {
            outputPorts = ((ConfigObject)config.root().get(OUTPUT_PORTS_PROP)).entrySet().stream().collect(
                    Collectors.toMap(ent->ent.getKey(),ent->new ModuleBlockPortConfig(((ConfigObject)ent.getValue()).toConfig()),(a,b)->a,LinkedHashMap::new));
        }
        else
        {
            outputPorts = null;
        }
        // A null list from ConfigUtils.getConfigList is treated as an absent section; otherwise
        // each element becomes a TransformationConfig in list order.
        final List<? extends Config> sourceSubstitutionVariableTransformations = ConfigUtils.getConfigList(config,SVAR_TRANSFORMATIONS_PROP);
        if(sourceSubstitutionVariableTransformations != null)
        {
            substitutionVariableTransformations = sourceSubstitutionVariableTransformations.stream().map(t->new TransformationConfig(t)).
                    collect(Collectors.toCollection(ArrayList::new));
        }
        else
        {
            substitutionVariableTransformations = null;
        }
    }
    
    public String getFullyQualifiedFlowResourceName()
    {
        return fullyQualifiedFlowResourceName;
    }

    public CallFlowBlockMetaDataConfig setFullyQualifiedFlowResourceName(String fullyQualifiedFlowResourceName)
    {
        this.fullyQualifiedFlowResourceName = fullyQualifiedFlowResourceName;
        return this;
    }
    
    /**
     * Returns the field itself, not a copy, so a caller that changes the map changes this config;
     * may be null.
     */
    public Map<String, ModuleBlockPortConfig> getInputPorts()
    {
        return inputPorts;
    }

    /**
     * Stores the given map itself, so later addInputPort calls put into that same map.
     */
    public CallFlowBlockMetaDataConfig setInputPorts(Map<String, ModuleBlockPortConfig> inputPorts)
    {
        this.inputPorts = inputPorts;
        return this;
    }
    
    /**
     * Creates a LinkedHashMap on first use so ports keep insertion order; a repeated portName
     * replaces the earlier config, and the asserts are checked only when assertions are enabled.
     */
    public CallFlowBlockMetaDataConfig addInputPort(String portName, ModuleBlockPortConfig portConfig)
    {
        assert (portName != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"portName");
        assert (portConfig != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"portConfig");
        if(inputPorts == null)
        {
            inputPorts = new LinkedHashMap<>();
        }
        inputPorts.put(portName,portConfig);
        return this;
    }

    public Map<String, ModuleBlockPortConfig> getOutputPorts()
    {
        return outputPorts;
    }

    public CallFlowBlockMetaDataConfig setOutputPorts(Map<String, ModuleBlockPortConfig> outputPorts)
    {
        this.outputPorts = outputPorts;
        return this;
    }
    
    /**
     * Output-side counterpart of addInputPort, with the same lazy LinkedHashMap creation and
     * replace-on-repeat behaviour.
     */
    public CallFlowBlockMetaDataConfig addOutputPort(String portName, ModuleBlockPortConfig portConfig)
    {
        assert (portName != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"portName");
        assert (portConfig != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"portConfig");
        if(outputPorts == null)
        {
            outputPorts = new LinkedHashMap<>();
        }
        outputPorts.put(portName,portConfig);
        return this;
    }

    public List<TransformationConfig> getSubstitutionVariableTransformations()
    {
        return substitutionVariableTransformations;
    }

    public CallFlowBlockMetaDataConfig setSubstitutionVariableTransformations(
            List<TransformationConfig> substitutionVariableTransformations)
    {
        this.substitutionVariableTransformations = substitutionVariableTransformations;
        return this;
    }
    
    /**
     * Appends in call order and creates an ArrayList on first use; unlike the port maps, repeated
     * entries are all kept.
     */
    public CallFlowBlockMetaDataConfig addSubstitutionVariableTransformation(
            TransformationConfig substitutionVariableTransformation)
    {
        assert (substitutionVariableTransformation != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"substitutionVariableTransformation");
        if(substitutionVariableTransformations == null)
        {
            substitutionVariableTransformations = new ArrayList<>();
        }
        substitutionVariableTransformations.add(substitutionVariableTransformation);
        return this;
    }

    /**
     * Overridden only to return this subtype, so chained setter calls keep access to the call-flow
     * methods.
     */
    @Override
    public CallFlowBlockMetaDataConfig setConfigurationSchema(
            String configurationSchema)
    {
        super.setConfigurationSchema(configurationSchema);
        return this;
    }

    /**
     * Base properties are written first, then this class's keys, and a null field writes nothing;
     * for example, one input port in1 and no transformations gives inputPorts mapping in1 to the
     * map filled by that port's fillMap, with no substitutionVariableTransformations key.
     */
    @Override
    protected void fillMap(
            Map<String, Object> props)
    {
        super.fillMap(props);
        if(fullyQualifiedFlowResourceName != null)
        {
            props.put(FLOW_CONFIG_RESOURCE_NAME_PROP,fullyQualifiedFlowResourceName);
        }
        if(inputPorts != null)
        {
            // The per-port maps go into a plain HashMap, so the insertion order kept in inputPorts
            // is not carried into props.
            final Map<String,Map<String, Object>> portMaps = new HashMap<>();
            for(Map.Entry<String, ModuleBlockPortConfig> ent: inputPorts.entrySet())
            {
                final Map<String, Object> portMap = new HashMap<>();
                ent.getValue().fillMap(portMap);
                portMaps.put(ent.getKey(),portMap);
            }
            props.put(INPUT_PORTS_PROP,portMaps);
        }
        if(outputPorts != null)
        {
            // Same shape as the input side: a fresh map per port, keyed by port name.
            final Map<String,Map<String, Object>> portMaps = new HashMap<>();
            for(Map.Entry<String, ModuleBlockPortConfig> ent: outputPorts.entrySet())
            {
                final Map<String, Object> portMap = new HashMap<>();
                ent.getValue().fillMap(portMap);
                portMaps.put(ent.getKey(),portMap);
            }
            props.put(OUTPUT_PORTS_PROP,portMaps);
        }
        if(substitutionVariableTransformations != null)
        {
            // Written as a list of maps in list order, each filled by that transformation's
            // fillMap.
            List<Map<String,Object>> propList = new ArrayList<Map<String,Object>>();
            for(TransformationConfig substitutionVariableTransformation: substitutionVariableTransformations)
            {
                final Map<String, Object> transformationProps = new HashMap<>();
                substitutionVariableTransformation.fillMap(transformationProps);
                propList.add(transformationProps);
            }
            props.put(SVAR_TRANSFORMATIONS_PROP,propList);
        }
    }

    public static final String CALL_FLOW_TYPE = "CALL_FLOW";
}
