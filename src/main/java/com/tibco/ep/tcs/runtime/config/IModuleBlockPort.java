package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for Module Block port definitions.
 */
public interface IModuleBlockPort extends IBasePort {

    /**
     * @return Stream name.
     */
    public String getStreamName();
}
