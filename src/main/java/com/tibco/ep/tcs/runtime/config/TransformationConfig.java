package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Each element of the list represents a transformation that can be performed to output results to an output port.
 *
 * Each element is a HOCON object which can be built from an {@link ITransformation} object or from a {@link Config}.
 *
 * <pre>
        {
            "fieldName" : "output_field1",
            "expression" : "AS module_name:UnqualifiedCongestion()"
        },
        {
            "fieldName" : "output_field2",
            "expression" : "module_name2:ScaleFactor() AS module_name:Scale(input_field2)"
        }
 * </pre>
 *
 * @see ITransformation
 */
public class TransformationConfig extends BaseConfig
{
	private static final String EXPRESSION_PROP = "expression"; //$NON-NLS-1$
	private static final String FIELD_NAME_PROP = "fieldName"; //$NON-NLS-1$

	private String fieldName;
	private String expression;

	public TransformationConfig()
	{
		super();
	}

	public
	TransformationConfig(
        ITransformation source
        )
	{
		// This is only an assertion. With assertions disabled, a null source fails with a
		// NullPointerException on the next line.
		assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source"); //$NON-NLS-1$
		this.fieldName = source.getFieldName();
		this.expression = source.getExpression();
	}

	public
	TransformationConfig(
        Config config
        )
	{
		// This is only an assertion. With assertions disabled, a null config is passed on to
		// ConfigUtils.
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config"); //$NON-NLS-1$
		this.fieldName = ConfigUtils.getString(config, FIELD_NAME_PROP);
		this.expression = ConfigUtils.getString(config, EXPRESSION_PROP);
	}

	/**
	 * @return
	 *   the field in the module's output stream to generate and populate via this transformation.  null if the field name is not set.
	 */
	public String
	getFieldName()
	{
		return this.fieldName;
	}

	/**
	 * <p>Associate a field name with this transformation.
	 *
	 * @param fieldName
     *   Should not be null.
	 * @return
	 *   this object (for chaining)
	 */
	public TransformationConfig setFieldName(
        String fieldName
        )
	{
		this.fieldName = fieldName;
		return this;
	}

	/**
	 * <p>The SQL expression that produces the value of the field.</p>
     *
     * @return
     *   the SQL expression of this transformation.  null indidcates no expression is set.
     */
    public String
    getExpression()
    {
        return this.expression;
    }

    /**
     * see {@link #getExpression()}
     *
     * @param expression
     *        Should not be null.
     * @return
     *   this object (for chaining)
     */
    public TransformationConfig
    setExpression(
        String expression
        )
    {
        this.expression = expression;
        return this;
    }

    /**
     * Each key is written only when its value is set. A transformation with only an expression
     * produces a map without "fieldName", and the reverse also holds.
     */
    @Override
    protected void
    fillMap(
        Map<String, Object> props
        )
    {
        if (this.fieldName != null)
        {
            props.put(FIELD_NAME_PROP, this.fieldName);
        }
        if (this.expression != null)
        {
            props.put(EXPRESSION_PROP, this.expression);
        }
    }
}
