package com.tibco.ep.tcs.runtime.config;

import com.streambase.sb.Schema;
import com.typesafe.config.Config;

/**
 * Interface defining the required functions for custom tuple schema producers.
 */
public interface ICustomTupleSchemaProducer {

    /**
     * Return true if this tuple schema producer can process configurations for the given
     * configuration type.
     * @param configurationType Configuration type to check against.
     * @return True if this tuple schema producer can process configurations
     * for the given configuration type, else false.
     */
    public boolean canProcessConfigurationsFor(String configurationType);

    /**
     * Returns the tuple schema for the given configuration.
     * @param config Configuration.
     * @return Tuple schema or null.
     */
    public Schema getTupleSchema(Config config);
}
