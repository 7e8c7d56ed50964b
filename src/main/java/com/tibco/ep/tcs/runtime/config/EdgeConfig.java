/*
 * Holds one flow edge: its from and to endpoints, label, description, input transformations and a
 * list of additional transformations. It can be copied from an IEdge, read from a typesafe Config,
 * or built with chained setters. fillMap writes it back out as nested maps. Nested parts are
 * handed to InputTransformationsConfig and AdditionalTransformationConfig, which offer the same
 * constructors and fillMap. Absent values stay null, and fillMap leaves null fields out instead of
 * writing them.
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

public final class EdgeConfig extends BaseConfig {

	private static final String ADDITIONAL_TRANSFORMATIONS_PROP = "additionalTransformations";
	private static final String DESCRIPTION_PROP = "description";
	private static final String FROM_PROP = "from";
	private static final String INPUT_TRANSFORMATIONS_PROP = "inputTransformations";
	private static final String LABEL_PROP = "label";
	private static final String TO_PROP = "to";

	private String from;

	private String to;

	private String label;

	private String description;

	private InputTransformationsConfig inputTransformations;

	private List<AdditionalTransformationConfig> additionalTransformations;

	public EdgeConfig() {
	}

	/**
	 * Copies every field from the interface view. The assert checks only when assertions are
	 * enabled; otherwise a null source fails with NullPointerException on the first getter.
	 */
	public EdgeConfig(IEdge source) {
		assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source"); //$NON-NLS-1$
		from = source.getFrom();
		to = source.getTo();
		label = source.getLabel();
		description = source.getDescription();
		// A null input-transformations object on the source stays null here rather than becoming
		// an empty config, so fillMap later leaves its key out.
		if (source.getInputTransformations() != null) {
			inputTransformations = new InputTransformationsConfig(source.getInputTransformations());
		} else {
			inputTransformations = null;
		}
		IAdditionalTransformation[] sourceAdditionalTransformations = source.getAdditionalTransformations();
		if (sourceAdditionalTransformations != null) {
			// Collecting into an explicit ArrayList keeps the list modifiable, which
			// addAdditionalTransformation relies on. An empty source array gives an empty list,
			// not null.
			additionalTransformations = Arrays.stream(sourceAdditionalTransformations)
					.map(t -> new AdditionalTransformationConfig(t))
					.collect(Collectors.toCollection(ArrayList<AdditionalTransformationConfig>::new));
		} else {
			additionalTransformations = null;
		}
	}

	/**
	 * Reads each property by the same key constants that fillMap writes, so both directions share
	 * one set of key names.
	 */
	public EdgeConfig(Config config) {
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config"); //$NON-NLS-1$
		from = ConfigUtils.getString(config, FROM_PROP);
		to = ConfigUtils.getString(config, TO_PROP);
		label = ConfigUtils.getString(config, LABEL_PROP);
		description = ConfigUtils.getString(config, DESCRIPTION_PROP);
		// When ConfigUtils returns null for the nested section, the field is left null.
		Config sourceInputTransformations = ConfigUtils.getConfig(config, INPUT_TRANSFORMATIONS_PROP);
		if (sourceInputTransformations != null) {
			inputTransformations = new InputTransformationsConfig(sourceInputTransformations);
		} else {
			inputTransformations = null;
		}
		List<? extends Config> sourceAdditionalTransformations = ConfigUtils.getConfigList(config,
				ADDITIONAL_TRANSFORMATIONS_PROP);
		if (sourceAdditionalTransformations != null) {
			additionalTransformations = sourceAdditionalTransformations.stream()
					.map(t -> new AdditionalTransformationConfig(t))
					.collect(Collectors.toCollection(ArrayList<AdditionalTransformationConfig>::new));
		} else {
			additionalTransformations = null;
		}
	}

	public String getFrom() {
		return from;
	}

	/**
	 * Setters return this so calls can be chained, e.g. new EdgeConfig().setFrom(a).setTo(b).
	 */
	public EdgeConfig setFrom(String from) {
		this.from = from;
		return this;
	}

	public String getTo() {
		return to;
	}

	public EdgeConfig setTo(String to) {
		this.to = to;
		return this;
	}

	public String getLabel() {
		return label;
	}

	public EdgeConfig setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public EdgeConfig setDescription(String description) {
		this.description = description;
		return this;
	}

	public InputTransformationsConfig getInputTransformations() {
		return inputTransformations;
	}

	public EdgeConfig setInputTransformations(InputTransformationsConfig inputTransformations) {
		this.inputTransformations = inputTransformations;
		return this;
	}

	public List<AdditionalTransformationConfig> getAdditionalTransformations() {
		return additionalTransformations;
	}

	/**
	 * Stores the given list as is, not a copy, so later addAdditionalTransformation calls append
	 * to the caller's list and need it to be modifiable.
	 */
	public EdgeConfig setAdditionalTransformations(List<AdditionalTransformationConfig> additionalTransformations) {
		this.additionalTransformations = additionalTransformations;
		return this;
	}

	/**
	 * Creates the list on first use, so adding to a config whose list is null starts a one-element
	 * list.
	 */
	public EdgeConfig addAdditionalTransformation(AdditionalTransformationConfig additionalTransformation) {
		assert additionalTransformation != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,
				"additionalTransformation"); //$NON-NLS-1$
		if (additionalTransformations == null) {
			additionalTransformations = new ArrayList<>();
		}
		additionalTransformations.add(additionalTransformation);
		return this;
	}

	/**
	 * Only non-null fields are written. Each nested config fills its own fresh map, and the
	 * additional transformations become a list of maps in their list order.
	 */
	@Override
	protected void fillMap(Map<String, Object> props) {
		if (from != null) {
			props.put(FROM_PROP, from);
		}
		if (to != null) {
			props.put(TO_PROP, to);
		}
		if (label != null) {
			props.put(LABEL_PROP, label);
		}
		if (description != null) {
			props.put(DESCRIPTION_PROP, description);
		}
		if (inputTransformations != null) {
			Map<String, Object> inputTransformationsProps = new HashMap<>();
			inputTransformations.fillMap(inputTransformationsProps);
			props.put(INPUT_TRANSFORMATIONS_PROP, inputTransformationsProps);
		}
		if (additionalTransformations != null) {
			List<Map<String, Object>> propList = new ArrayList<>();
			for (AdditionalTransformationConfig at : additionalTransformations) {
				Map<String, Object> transformationProps = new HashMap<>();
				at.fillMap(transformationProps);
				propList.add(transformationProps);
			}
			props.put(ADDITIONAL_TRANSFORMATIONS_PROP, propList);
		}
	}

}
