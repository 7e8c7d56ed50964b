/*
 * Holds the input and output ports a flow exposes, each entry a ModuleBlockPortConfig. The lists
 * can be copied from an IExportedEndpoints, read from the inputs and outputs lists of a typesafe
 * Config, or built with chained add and set calls. fillMap turns them into lists of nested maps. A
 * null list marks a side as absent, unlike an empty list, and fillMap writes only the sides that
 * are not null.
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

public final class ExportedEndpointsConfig extends BaseConfig {

	private static final String INPUTS_PROP = "inputs";
	private static final String OUTPUTS_PROP = "outputs";

	private List<ModuleBlockPortConfig> inputs;

	private List<ModuleBlockPortConfig> outputs;

	public ExportedEndpointsConfig() {
	}

	public ExportedEndpointsConfig(IExportedEndpoints source) {
		assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source"); //$NON-NLS-1$
		IModuleBlockPort[] sourceInputs = source.getInputs();
		if (sourceInputs != null) {
			// An explicit ArrayList keeps the copy modifiable for addInput. An empty source array
			// yields an empty list, which fillMap still writes.
			inputs = Arrays.stream(sourceInputs).map(in -> new ModuleBlockPortConfig(in))
					.collect(Collectors.toCollection(ArrayList::new));
		} else {
			inputs = null;
		}
		IModuleBlockPort[] sourceOutputs = source.getOutputs();
		if (sourceOutputs != null) {
			outputs = Arrays.stream(sourceOutputs).map(out -> new ModuleBlockPortConfig(out))
					.collect(Collectors.toCollection(ArrayList::new));
		} else {
			outputs = null;
		}
	}

	public ExportedEndpointsConfig(Config config) {
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config"); //$NON-NLS-1$
		// A null result from getConfigList leaves this side null, so fillMap skips it.
		List<? extends Config> sourceInputs = ConfigUtils.getConfigList(config, INPUTS_PROP);
		if (sourceInputs != null) {
			inputs = sourceInputs.stream().map(in -> new ModuleBlockPortConfig(in))
					.collect(Collectors.toCollection(ArrayList::new));
		} else {
			inputs = null;
		}
		List<? extends Config> sourceOutputs = ConfigUtils.getConfigList(config, OUTPUTS_PROP);
		if (sourceOutputs != null) {
			outputs = sourceOutputs.stream().map(out -> new ModuleBlockPortConfig(out))
					.collect(Collectors.toCollection(ArrayList::new));
		} else {
			outputs = null;
		}
	}

	public List<ModuleBlockPortConfig> getInputs() {
		return inputs;
	}

	/**
	 * Stores the caller's list itself, so addInput then appends into that same list.
	 */
	public ExportedEndpointsConfig setInputs(List<ModuleBlockPortConfig> inputs) {
		this.inputs = inputs;
		return this;
	}

	/**
	 * Starts a new list on first add, so the first input on a fresh config gives a list of one.
	 */
	public ExportedEndpointsConfig addInput(ModuleBlockPortConfig input) {
		assert input != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "input"); //$NON-NLS-1$
		if (inputs == null) {
			inputs = new ArrayList<>();
		}
		inputs.add(input);
		return this;
	}

	public List<ModuleBlockPortConfig> getOutputs() {
		return outputs;
	}

	public ExportedEndpointsConfig setOutputs(List<ModuleBlockPortConfig> outputs) {
		this.outputs = outputs;
		return this;
	}

	public ExportedEndpointsConfig addOutput(ModuleBlockPortConfig output) {
		assert output != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "output"); //$NON-NLS-1$
		if (outputs == null) {
			outputs = new ArrayList<>();
		}
		outputs.add(output);
		return this;
	}

	/**
	 * Inputs and outputs are written independently. Each becomes a list of maps in list order, one
	 * map per port, filled by that port's own fillMap.
	 */
	@Override
	protected void fillMap(Map<String, Object> props) {
		if (inputs != null) {
			List<Map<String, Object>> propList = new ArrayList<>();
			for (ModuleBlockPortConfig input : inputs) {
				Map<String, Object> inputProps = new HashMap<>();
				input.fillMap(inputProps);
				propList.add(inputProps);
			}
			props.put(INPUTS_PROP, propList);
		}
		if (outputs != null) {
			List<Map<String, Object>> propList = new ArrayList<>();
			for (ModuleBlockPortConfig output : outputs) {
				Map<String, Object> outputProps = new HashMap<>();
				output.fillMap(outputProps);
				propList.add(outputProps);
			}
			props.put(OUTPUTS_PROP, propList);
		}
	}

}
