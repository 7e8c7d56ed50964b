package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for flow identification information.
 */
public interface IIdentification {

	/**
	 * @return Unique identification.
	 */
	public String getUniqueID();

	/**
	 * @return Title (may be null).
	 */
	public String getTitle();

	/**
	 * @return Description (may be null).
	 */
	public String getDescription();

	/**
	 * @return Author (may be null).
	 */
	public String getAuthor();

	/**
	 * @return Search metadata (may be null).
	 */
	public ISearchMetaData getSearchMetaData();
}
