/*
 * Holds the input transformation settings: a starting field set, an optional field prefix and
 * suffix, and an ordered list of per-field transformations. An instance is built empty and filled
 * through chaining setters, copied from an IInputTransformations, or parsed from a Typesafe
 * Config. fillMap turns it back into a property map, writing only the values that are non-null, so
 * an unset value adds no key. Each transformation is held as an InputTransformationConfig, which
 * writes itself into its own nested map.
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

/**
 * Configuration for input transformations.
 */
public final class InputTransformationsConfig extends BaseConfig {

    /**
     * Property keys shared by the Config constructor and fillMap, so the names that are read and
     * the names that are written stay the same.
     */
    private static final String FIELD_PREFIX_PROP = "fieldPrefix";
    private static final String FIELD_SUFFIX_PROP = "fieldSuffix";
    private static final String START_FIELD_SET_PROP = "startFieldSet";
    private static final String TRANSFORMATIONS_PROP = "transformations";

    /**
     * Null means unset; fillMap then leaves out the startFieldSet key.
     */
    private IInputTransformations.StartFieldSetType startFieldSet;
    private String fieldPrefix;
    private String fieldSuffix;
    /**
     * Null and empty differ: null writes no key, while an empty list writes an empty list under
     * "transformations".
     */
    private List<InputTransformationConfig> transformations;

    /**
     * Create empty instance.
     */
    public InputTransformationsConfig() {
    }

    /**
     * Create a copy of the given input transformations config.
     * @param source Source config.
     */
    public InputTransformationsConfig(IInputTransformations source) {

        assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source");

        // Values are copied as they are, with no defaults, so nulls in the source stay null here.
        this.startFieldSet = source.getStartFieldSet();
        this.fieldPrefix = source.getFieldPrefix();
        this.fieldSuffix = source.getFieldSuffix();

        final IInputTransformation[] sourceTransformations = source.getTransformations();
        if (sourceTransformations != null) {
            // Each source element is wrapped in a new InputTransformationConfig, in array order,
            // and collected into an ArrayList so addTransformation can append later.
            transformations = Arrays.stream(sourceTransformations).map(t -> new InputTransformationConfig(t))
                    .collect(Collectors.toCollection(ArrayList::new));
        } else {
            transformations = null;
        }
    }

    /**
     * Create an instance from a config.
     * @param config Config to create from.
     */
    public InputTransformationsConfig(Config config) {

        assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");

        String startFieldSetName = ConfigUtils.getString(config, START_FIELD_SET_PROP);
        if (startFieldSetName != null) {
            // valueOf needs the exact constant name, "ALL" or "NONE"; any other text, such as
            // "all", throws IllegalArgumentException out of this constructor.
            startFieldSet = IInputTransformations.StartFieldSetType.valueOf(startFieldSetName);
        } else {
            startFieldSet = null;
        }
        fieldPrefix = ConfigUtils.getString(config, FIELD_PREFIX_PROP);
        fieldSuffix = ConfigUtils.getString(config, FIELD_SUFFIX_PROP);

        // Each list element is parsed from its own sub-config into an InputTransformationConfig,
        // keeping list order.
        final List<? extends Config> sourceTransformations = ConfigUtils.getConfigList(config, TRANSFORMATIONS_PROP);
        if (sourceTransformations != null) {
            transformations = sourceTransformations.stream().map(t -> new InputTransformationConfig(t))
                    .collect(Collectors.toCollection(ArrayList::new));
        } else {
            transformations = null;
        }
    }

    /**
     * @return The start field set.
     */
    public IInputTransformations.StartFieldSetType getStartFieldSet() {
        return startFieldSet;
    }

    /**
     * @param startFieldSet Start field set to use.
     * @return This object for method chaining.
     */
    public InputTransformationsConfig setStartFieldSet(IInputTransformations.StartFieldSetType startFieldSet) {
        this.startFieldSet = startFieldSet;
        return this;
    }

    /**
     * @return The field prefix.
     */
    public String getFieldPrefix() {
        return fieldPrefix;
    }

    /**
     * @param fieldPrefix Field prefix to use.
     * @return This object for method chaining.
     */
    public InputTransformationsConfig setFieldPrefix(String fieldPrefix) {
        this.fieldPrefix = fieldPrefix;
        return this;
    }

    /**
     * @return The field suffix.
     */
    public String getFieldSuffix() {
        return fieldSuffix;
    }

    /**
     * @param fieldSuffix Field suffix to use.
     * @return This object for method chaining.
     */
    public InputTransformationsConfig setFieldSuffix(String fieldSuffix) {
        this.fieldSuffix = fieldSuffix;
        return this;
    }

    /**
     * @return The transformations.
     */
    public List<InputTransformationConfig> getTransformations() {
        return transformations;
    }

    /**
     * @param transformations Transformations to use.
     * @return This object for method chaining.
     */
    public InputTransformationsConfig setTransformations(List<InputTransformationConfig> transformations) {
        // Stores the caller's list without copying it, so later addTransformation calls append to
        // that same list, and an unmodifiable list would make them throw.
        this.transformations = transformations;
        return this;
    }

    /**
     * @param transformation Transformation to add.
     * @return This object for method chaining.
     */
    public InputTransformationsConfig addTransformation(InputTransformationConfig transformation) {
        // Creates the list on first use so an empty instance can take transformations; from then
        // on fillMap writes the property.
        if (transformations == null) {
            transformations = new ArrayList<InputTransformationConfig>();
        }
        transformations.add(transformation);
        return this;
    }

    @Override
    protected void fillMap(Map<String, Object> props) {

        if (startFieldSet != null) {
            // Written by enum constant name, which is the form the Config constructor's valueOf
            // reads back.
            props.put(START_FIELD_SET_PROP, startFieldSet.toString());
        }
        if (fieldPrefix != null) {
            props.put(FIELD_PREFIX_PROP, fieldPrefix.toString());
        }
        if (fieldSuffix != null) {
            props.put(FIELD_SUFFIX_PROP, fieldSuffix.toString());
        }
        if (transformations != null) {
            // Each transformation fills a fresh map and the maps keep list order; two
            // transformations give a list of two maps under "transformations".
            List<Map<String, Object>> propList = new ArrayList<Map<String, Object>>();
            for (InputTransformationConfig transformation : transformations) {
                Map<String, Object> transformationProps = new HashMap<String, Object>();
                transformation.fillMap(transformationProps);
                propList.add(transformationProps);
            }
            props.put(TRANSFORMATIONS_PROP, propList);
        }
    }

}
