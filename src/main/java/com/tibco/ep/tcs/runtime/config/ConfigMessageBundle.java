/*
 * Holds message-text fields for this package's config code; the static block passes the class to
 * MessageBundle.initializeMessages during class initialization, which runs before any of these
 * fields is first read.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Internationalized Message text for runtime config module.
 */
public class ConfigMessageBundle
extends
MessageBundle
{
    static 
    {
        MessageBundle.initializeMessages(ConfigMessageBundle.class);
    }
    
    public static String TUPLE_SCHEMA_FACTORY_EXTERNAL_SCHEMA_SOURCE_DESC;
    public static String TUPLE_SCHEMA_FACTORY_EXTERNAL_SCHEMA_SOURCE_FLAVOR;
    public static String TUPLE_SCHEMA_FACTORY_NO_SUCH_RESOURCE;
}
