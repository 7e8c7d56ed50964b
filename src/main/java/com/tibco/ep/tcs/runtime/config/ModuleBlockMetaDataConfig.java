/*
 * Describes a module block: its fully qualified entry point module name, its parameter
 * transformations, and its named input and output ports, layered on the block metadata that
 * BlockMetaDataConfig handles. An instance is built empty and filled through chaining setters and
 * add methods, copied from an IModuleBlockMetaData, or parsed from a Typesafe Config. fillMap
 * writes the base properties first and then adds the module properties beside them, skipping any
 * that are null. Each port and transformation is wrapped in its own config object, which fills its
 * own nested map.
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

/**
 * Module block metadata config.
 */
public class ModuleBlockMetaDataConfig extends BlockMetaDataConfig {

	/**
	 * Keys shared by the Config constructor and fillMap, so what is parsed matches what is
	 * written.
	 */
	private static final String MODULE_NAME_PROP = "fullyQualifiedEntryPointModuleName";
	private static final String PARAM_TRANSFORMATIONS_PROP = "parameterTransformations";
	private static final String INPUT_PORTS_PROP = "inputPorts";
	private static final String OUTPUT_PORTS_PROP = "outputPorts";

	private String fullyQualifiedEntryPointModuleName;
	/**
	 * Null means no parameterTransformations key is written; parsing, copying or the first add
	 * creates an ArrayList.
	 */
	private List<TransformationConfig> parameterTransformations;
	/**
	 * Port maps keyed by port name; when built by this class they are LinkedHashMaps, so iteration
	 * follows the order ports were added or declared.
	 */
	private Map<String, ModuleBlockPortConfig> inputPorts;
	private Map<String, ModuleBlockPortConfig> outputPorts;

    public static final String MODULE_TYPE = "MODULE";

	/**
	 * Create empty instance.
	 */
	public ModuleBlockMetaDataConfig() {
	}

	/**
	 * Create a copy of the given module block metadata config.
	 * @param source Source config.
	 */
	public ModuleBlockMetaDataConfig(IModuleBlockMetaData source) {

		// The superclass copies the shared block metadata first; only the module-specific fields
		// are handled below.
		super(source);

		this.fullyQualifiedEntryPointModuleName = source.getFullyQualifiedEntryPointModuleName();

		final ITransformation[] sourceParameterTransformations = source.getParameterTransformations();
		if (sourceParameterTransformations != null) {
			// Each ITransformation becomes a new TransformationConfig, in array order, held in a
			// list this instance owns.
			parameterTransformations = Arrays.stream(sourceParameterTransformations)
					.map(t -> new TransformationConfig(t))
					.collect(Collectors.toCollection(ArrayList::new));
		} else {
			parameterTransformations = null;
		}

		final Map<String, IModuleBlockPort> sourceInputPorts = source.getInputPorts();
		if (sourceInputPorts != null) {
			// Copies into a new LinkedHashMap under the same names, wrapping each port in a new
			// ModuleBlockPortConfig. The merge function (a, b) -> a is there only because the
			// toMap overload that takes a map supplier requires one; keys from a source map cannot
			// repeat.
			inputPorts = sourceInputPorts.entrySet().stream().collect(Collectors.toMap(ent -> ent.getKey(),
					ent -> new ModuleBlockPortConfig(ent.getValue()), (a, b) -> a, LinkedHashMap::new));
		} else {
			inputPorts = null;
		}

		final Map<String, IModuleBlockPort> sourceOutputPorts = source.getOutputPorts();
		if (sourceOutputPorts != null) {
			outputPorts = sourceOutputPorts.entrySet().stream().collect(Collectors.toMap(ent -> ent.getKey(),
					ent -> new ModuleBlockPortConfig(ent.getValue()), (a, b) -> a, LinkedHashMap::new));
		} else {
			outputPorts = null;
		}
	}

	/**
	 * Create an instance from a config.
	 * @param config Config to create from.
	 */
	public ModuleBlockMetaDataConfig(Config config) {

		// The superclass parses the shared block properties from this same config.
		super(config);

		this.fullyQualifiedEntryPointModuleName = ConfigUtils.getString(config, MODULE_NAME_PROP);

		// Each element of the list is parsed into its own TransformationConfig, keeping list
		// order.
		final List<? extends Config> sourceParameterTransformations = ConfigUtils.getConfigList(config,
				PARAM_TRANSFORMATIONS_PROP);
		if (sourceParameterTransformations != null) {
			parameterTransformations = sourceParameterTransformations.stream()
					.map(t -> new TransformationConfig(t))
					.collect(Collectors.toCollection(ArrayList::new));
		} else {
			parameterTransformations = null;
		}

		// hasPath is false both for a missing key and for one set to null, so either case leaves
		// the ports null. The value must be an object, and each port value inside it must be an
		// object too, or the casts throw ClassCastException; toConfig turns each port object back
		// into a Config for ModuleBlockPortConfig.
		if (config.hasPath(INPUT_PORTS_PROP)) {
			this.inputPorts = ((ConfigObject) config.root().get(INPUT_PORTS_PROP)).entrySet().stream()
					.collect(Collectors.toMap(ent -> ent.getKey(),
							ent -> new ModuleBlockPortConfig(((ConfigObject) ent.getValue()).toConfig()), (a, b) -> a,
							LinkedHashMap::new));
		} else {
			inputPorts = null;
		}

		// Same parsing as the input ports, applied to the outputPorts object.
		if (config.hasPath(OUTPUT_PORTS_PROP)) {
			this.outputPorts = ((ConfigObject) config.root().get(OUTPUT_PORTS_PROP)).entrySet().stream()
					.collect(Collectors.toMap(ent -> ent.getKey(),
							ent -> new ModuleBlockPortConfig(((ConfigObject) ent.getValue()).toConfig()), (a, b) -> a,
							LinkedHashMap::new));
		} else {
			outputPorts = null;
		}
	}

	/**
	 * @return The fully qualified module name.
	 */
	public String getFullyQualifiedEntryPointModuleName() {
		return fullyQualifiedEntryPointModuleName;
	}

	/**
	 * @param fullyQualifiedEntryPointModuleName Fully qualified module name to use.
	 * @return This object for method chaining.
	 */
	public ModuleBlockMetaDataConfig setFullyQualifiedEntryPointModuleName(String fullyQualifiedEntryPointModuleName) {
		this.fullyQualifiedEntryPointModuleName = fullyQualifiedEntryPointModuleName;
		return this;
	}

	/**
	 * @return The parameter transformations.
	 */
	public List<TransformationConfig> getParameterTransformations() {
		return parameterTransformations;
	}

	/**
	 * @param parameterTransformations Parameter transformations to use.
	 * @return This object for method chaining.
	 */
	public ModuleBlockMetaDataConfig setParameterTransformations(List<TransformationConfig> parameterTransformations) {
		// Stores the caller's list without copying it; addParameterTransformation later appends to
		// that same list.
		this.parameterTransformations = parameterTransformations;
		return this;
	}

	/**
	 * @param parameterTransformation Parameter transformation to add.
	 * @return This object for method chaining.
	 */
	public ModuleBlockMetaDataConfig addParameterTransformation(TransformationConfig parameterTransformation) {

		assert parameterTransformation != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
				"parameterTransformation");

		// Creates the list on first add, so an empty instance can be built up one transformation
		// at a time.
		if (parameterTransformations == null) {
			parameterTransformations = new ArrayList<TransformationConfig>();
		}
		parameterTransformations.add(parameterTransformation);
		return this;
	}

	/**
	 * @return The input ports.
	 */
	public Map<String, ModuleBlockPortConfig> getInputPorts() {
		return inputPorts;
	}

	/**
	 * @param inputPorts Input ports to use.
	 * @return This object for method chaining.
	 */
	public ModuleBlockMetaDataConfig setInputPorts(Map<String, ModuleBlockPortConfig> inputPorts) {
		this.inputPorts = inputPorts;
		return this;
	}

	/**
	 * @param portName Input port name.
	 * @param portConfig Input port config.
	 * @return This object for method chaining.
	 */
	public ModuleBlockMetaDataConfig addInputPort(String portName, ModuleBlockPortConfig portConfig) {

		assert portName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portName");
		assert portConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portConfig");

		// Created on first add as a LinkedHashMap to keep the order ports are added; putting an
		// existing name replaces the earlier port config.
		if (inputPorts == null) {
			inputPorts = new LinkedHashMap<String, ModuleBlockPortConfig>();
		}
		inputPorts.put(portName, portConfig);
		return this;
	}

	/**
	 * @return The output ports.
	 */
	public Map<String, ModuleBlockPortConfig> getOutputPorts() {
		return outputPorts;
	}

	/**
	 * @param outputPorts Output ports to use.
	 * @return This object for method chaining.
	 */
	public ModuleBlockMetaDataConfig setOutputPorts(Map<String, ModuleBlockPortConfig> outputPorts) {
		this.outputPorts = outputPorts;
		return this;
	}

	/**
	 * @param portName Output port name.
	 * @param portConfig Output port config.
	 * @return This object for method chaining.
	 */
	public ModuleBlockMetaDataConfig addOutputPort(String portName, ModuleBlockPortConfig portConfig) {

		assert portName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portName");
		assert portConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "portConfig");

		// Same lazy creation as for input ports; a repeated port name replaces the earlier entry.
		if (outputPorts == null) {
			outputPorts = new LinkedHashMap<String, ModuleBlockPortConfig>();
		}
		outputPorts.put(portName, portConfig);
		return this;
	}

	/**
	 * @param configurationSchema Configuration Schema to use.
	 * @return This object for method chaining.
	 * 
	 * @see com.tibco.ep.tcs.runtime.config.BlockMetaDataConfig#setConfigurationSchema(java.lang.String)
	 */
	@Override
	public ModuleBlockMetaDataConfig setConfigurationSchema(String configurationSchema) {
		// Overridden only to narrow the return type, so chained calls keep the
		// ModuleBlockMetaDataConfig type.
		super.setConfigurationSchema(configurationSchema);
		return this;
	}

	@Override
	protected void fillMap(Map<String, Object> props) {

		// The base properties are written first; a module key with the same name as a base key
		// would overwrite it.
		super.fillMap(props);

		if (fullyQualifiedEntryPointModuleName != null) {
			props.put(MODULE_NAME_PROP, fullyQualifiedEntryPointModuleName);
		}

		if (parameterTransformations != null) {
			// The list keeps the order of parameterTransformations, with each transformation
			// filling its own fresh map.
			List<Map<String, Object>> propList = new ArrayList<Map<String, Object>>();
			for (TransformationConfig parameterTransformation : parameterTransformations) {
				Map<String, Object> transformationProps = new HashMap<String, Object>();
				parameterTransformation.fillMap(transformationProps);
				propList.add(transformationProps);
			}
			props.put(PARAM_TRANSFORMATIONS_PROP, propList);
		}

		if (inputPorts != null) {
			// Ports nest by name: an input port "in" becomes "inputPorts" -> {"in" -> that port's
			// map}. A HashMap is used here, so the written map does not keep the LinkedHashMap
			// order.
			Map<String, Map<String, Object>> portMaps = new HashMap<String, Map<String, Object>>();
			for (Map.Entry<String, ModuleBlockPortConfig> ent : inputPorts.entrySet()) {
				Map<String, Object> portMap = new HashMap<String, Object>();
				ent.getValue().fillMap(portMap);
				portMaps.put(ent.getKey(), portMap);
			}
			props.put(INPUT_PORTS_PROP, portMaps);
		}

		if (outputPorts != null) {
			// Same nested shape as the input ports, written under "outputPorts".
			Map<String, Map<String, Object>> portMaps = new HashMap<String, Map<String, Object>>();
			for (Map.Entry<String, ModuleBlockPortConfig> ent : outputPorts.entrySet()) {
				Map<String, Object> portMap = new HashMap<String, Object>();
				ent.getValue().fillMap(portMap);
				portMaps.put(ent.getKey(), portMap);
			}
			props.put(OUTPUT_PORTS_PROP, portMaps);
		}
	}
}
