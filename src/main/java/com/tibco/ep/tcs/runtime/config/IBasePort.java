/*
 * Describes a port: its description text and whether it is required.
 */
package com.tibco.ep.tcs.runtime.config;

public interface IBasePort {

	public String getDescription();

	public boolean isRequired();

}
