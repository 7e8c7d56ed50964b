/*
 * Carries a port's base settings from BasePortConfig plus an optional stream name. It can be
 * copied from an IModuleBlockPort, read from a HOCON Config, or built empty and filled by chained
 * setters, and fillMap writes it back out.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.typesafe.config.Config;

import java.util.Map;

public final
class ModuleBlockPortConfig extends BasePortConfig
{
	private static final String STREAM_NAME_PROP = "streamName"; //$NON-NLS-1$

	private String streamName;

	public ModuleBlockPortConfig()
	{
		super();
	}

	public
	ModuleBlockPortConfig(
        IModuleBlockPort source
        )
	{
		super(source);
		this.streamName = source.getStreamName();
	}

	public
	ModuleBlockPortConfig(
        Config config
        )
	{
		super(config);
		// The stream name comes from the streamName key of the same Config the superclass
		// constructor has just read.
		this.streamName = ConfigUtils.getString(config, STREAM_NAME_PROP);
	}

	public String
	getStreamName()
	{
		return this.streamName;
	}

	public ModuleBlockPortConfig
	setStreamName(
        String streamName
        )
	{
		this.streamName = streamName;
		return this;
	}

	/**
	 * Overridden only to narrow the return type, so a chain such as
	 * setRequired(true).setStreamName(s) keeps this class's setters in reach.
	 */
	@Override
    public ModuleBlockPortConfig
    setRequired(
        boolean required
        )
	{
        super.setRequired(required);
        return this;
    }

	@Override
    public ModuleBlockPortConfig
    setDescription(
        String description
        )
    {
        super.setDescription(description);
        return this;
    }

	@Override
	protected void
	fillMap(
	    Map<String, Object> props
	    )
    {
        super.fillMap(props);
        // A null stream name is left out of the map rather than written as a null value.
        if (this.streamName != null)
        {
            props.put(STREAM_NAME_PROP, this.streamName);
        }
    }
}
