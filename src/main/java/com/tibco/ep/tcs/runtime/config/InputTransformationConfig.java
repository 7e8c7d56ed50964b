package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.Config;

import java.util.Map;

/**
 * Configuration for input transformations.
 */
public final class InputTransformationConfig extends TransformationConfig {

    private static final String OPERATION_PROP = "operation";

    private IInputTransformation.OperationType operation;

    /**
     * Create empty instance.
     */
    public InputTransformationConfig() {
    }

    /**
     * Create a copy of the given input transformation config.
     * @param source Source config.
     */
    InputTransformationConfig(IInputTransformation source) {

        // source must be non-null: it is passed up and then dereferenced here without a check.
        super(source);

        this.operation = source.getOperation();
    }

    /**
     * Create an instance from a config.
     * @param config Config to create from.
     */
    public InputTransformationConfig(Config config) {

        super(config);

        // The name must match a constant exactly, case included, e.g. "REMOVE". Any other string
        // makes valueOf throw IllegalArgumentException. A null name leaves operation null.
        String operationName = ConfigUtils.getString(config, OPERATION_PROP);
        if (operationName != null) {
            operation = IInputTransformation.OperationType.valueOf(operationName);
        } else {
            operation = null;
        }
    }

    /**
     * @return The operation.
     */
    public IInputTransformation.OperationType getOperation() {
        return operation;
    }

    /**
     * @param operation Operation to use.
     * @return This object for method chaining.
     */
    public InputTransformationConfig setOperation(IInputTransformation.OperationType operation) {
        this.operation = operation;
        return this;
    }

    /**
     * @param fieldName Field name to use.
     * @return This object for method chaining.
     * @see com.tibco.ep.tcs.runtime.config.TransformationConfig#setFieldName(java.lang.String)
     */
    @Override
    public InputTransformationConfig setFieldName(String fieldName) {
        // Overridden only to narrow the return type, so chained calls keep the
        // InputTransformationConfig type.
        super.setFieldName(fieldName);
        return this;
    }

    /**
     * @param expression Expression to use.
     * @return This object for method chaining.
     * @see com.tibco.ep.tcs.runtime.config.TransformationConfig#setExpression(java.lang.String)
     */
    @Override
    public InputTransformationConfig setExpression(String expression) {
        super.setExpression(expression);
        return this;
    }

    @Override
    protected void fillMap(Map<String, Object> props) {

        super.fillMap(props);

        // toString() gives the enum constant name, which is what the Config constructor reads back
        // through valueOf.
        if (operation != null) {
            props.put(OPERATION_PROP, operation.toString());
        }
    }
}
