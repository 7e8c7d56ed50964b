package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for search metadata.
 */
public interface ISearchMetaData {

    /**
     * @return Primary category (may be null).
     */
    public String getPrimaryCategory();

    /**
     * @return Secondary categories (may be null).
     */
    public String[] getSecondaryCategories();

    /**
     * @return Keywords (may be null).
     */
    public String[] getKeywords();

}
