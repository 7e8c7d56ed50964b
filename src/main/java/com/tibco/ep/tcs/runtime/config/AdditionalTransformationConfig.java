package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.Config;

import java.util.Map;

/**
 * This class contains additional data transformation information contributed in the
 * configuration of a data input or output fields.
 *
 */
public final class AdditionalTransformationConfig extends TransformationConfig
{
    /**
     * Key shared by the Config constructor and fillMap, so HOCON written by toHOCON can be read
     * back.
     */
    private static final String OPERATION_PROP = "operation";
    private IAdditionalTransformation.OperationType operation;

    /**
     * Default constructor.
     */
    public AdditionalTransformationConfig()
    {
        super();
    }

    /**
     * Initialize the <code>AdditionalTransformationConfig</code> object with values from the
     * given <code>IAdditionalTransformation</code> object.
     * 
     * @param source the <code>IAdditionalTransformation</code> object used to get the values
     *               used to initialize our object.
     */
    public AdditionalTransformationConfig(IAdditionalTransformation source)
    {
        super(source);
        operation = source.getOperation();
    }

    /**
     * Initialize the <code>AdditionalTransformationConfig</code> object with the contents of
     * the given <code>Config</code>.
     *
     * @param config the <code>Config</code> whose value are used to initialize our object.
     */
    public AdditionalTransformationConfig(Config config)
    {
        super(config);

        // The operation is optional: when no name is found it stays null. A name that matches no
        // OperationType constant exactly, including case, makes valueOf throw
        // IllegalArgumentException.
        String operationName = ConfigUtils.getString(config, OPERATION_PROP);
        if (operationName != null)
            operation = IAdditionalTransformation.OperationType.valueOf(operationName);
        else
            operation = null;
    }

    public IAdditionalTransformation.OperationType getOperation()
    {
        return operation;
    }

    public AdditionalTransformationConfig setOperation(IAdditionalTransformation.OperationType operation)
    {
        this.operation = operation;
        return this;
    }

    // returns type AdditionalTransformationConfig to enable call chaining
    @Override
    public AdditionalTransformationConfig setFieldName(String fieldName)
    {
        super.setFieldName(fieldName);
        return this;
    }

    // returns type AdditionalTransformationConfig to enable call chaining
    @Override
    public AdditionalTransformationConfig setExpression(String expression)
    {
        super.setExpression(expression);
        return this;
    }

    @Override
    protected void fillMap(Map<String, Object> props)
    {
        super.fillMap(props);

        // A null operation writes no key, so reading the result back gives null again. The value
        // is written with toString and read back with valueOf, so the two must match for a round
        // trip to work.
        if (operation != null)
            props.put(OPERATION_PROP, operation.toString());
    }
}
