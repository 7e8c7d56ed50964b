package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.Map;

/**
 * This class represents a base class for port configuration objects that can be merged 
 * with an HOCON configuration or is the result of generating an HOCON configuration from a CDD.
 * 
 */
public abstract class BasePortConfig extends BaseConfig
{
    private static final String REQUIRED_PROP = "required";
    private static final String DESCRIPTION_PROP = "description";

    // members
    private boolean required;
    private String description;

    /**
     * Default constructor.
     */
    public BasePortConfig()
    {
        // an abstract class and can't be constructed directly
    }

    /**
     * Initialize the <code>BasePortConfig</code> object with values from the
     * given <code>IBasePort</code> object.
     * 
     * @param source the <code>IBasePort</code> object used to get the values
     *               used to initialize our object.
     */
    public BasePortConfig(IBasePort source)
    {
        // Assertions run only when enabled. Without them, a null source fails with a
        // NullPointerException on the first getter call.
        assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source");

        required = source.isRequired();
        description = source.getDescription();
    }

    /**
     * Initialize the <code>BasePortConfig</code> object with the contents of
     * the given <code>Config</code>.
     * 
     * @param config the <code>Config</code> whose value are used to initialize our object.
     */
    public BasePortConfig(Config config)
    {
        assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");

        // A missing key means required is true, but the default constructor leaves it false. So
        // the two ways of building this object start from different values.
        required = ConfigUtils.getBoolean(config, REQUIRED_PROP, true);
        description = ConfigUtils.getString(config, DESCRIPTION_PROP);
    }

    public boolean isRequired()
    {
        return required;
    }

    public BasePortConfig setRequired(boolean required)
    {
        this.required = required;
        return this;
    }

    public String getDescription()
    {
        return description;
    }

    public BasePortConfig setDescription(String description)
    {
        this.description = description;
        return this;
    }

    @Override
    protected void fillMap(Map<String, Object> props)
    {
        // Always written, even when false. Otherwise reading the output back would turn false into
        // the true default.
        props.put(REQUIRED_PROP, required);

        // A null description writes no key, so it reads back as null.
        if (description != null)
            props.put(DESCRIPTION_PROP, description);
    }
}
