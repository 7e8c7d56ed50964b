package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Identification configuration
 */
public final class IdentificationConfig extends BaseConfig {

    private static final String UNIQUE_ID_PROP = "uniqueID";
    private static final String TITLE_PROP = "title";
    private static final String DESCRIPTION_PROP = "description";
    private static final String AUTHOR_PROP = "author";
    private static final String SEARCH_META_DATA_PROP = "searchMetaData";

    private String uniqueID;
    private String title;
    private String description;
    private String author;
    private SearchMetaDataConfig searchMetaData;

    /**
     * Create empty instance.
     */
    public IdentificationConfig() {
    }

    /**
     * Create a copy of the given identification config.
     * @param source Source config.
     */
    public IdentificationConfig(IIdentification source) {

        // The copy takes the strings as they are; any of them may be null and then stays null.
        assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source");

        this.uniqueID = source.getUniqueID();
        this.title = source.getTitle();
        this.description = source.getDescription();
        this.author = source.getAuthor();

        // Search metadata is wrapped in a new SearchMetaDataConfig rather than kept as the source
        // object. A null source value leaves the field null, so fillMap omits that key.
        final ISearchMetaData sourceSearchMetaData = source.getSearchMetaData();
        if (sourceSearchMetaData != null) {
            searchMetaData = new SearchMetaDataConfig(sourceSearchMetaData);
        } else {
            searchMetaData = null;
        }
    }

    /**
     * Create an instance from a config.
     * @param config Config to create from.
     */
    public IdentificationConfig(Config config) {

        assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");

        // Whatever ConfigUtils returns is stored as is. A null value is skipped later by fillMap
        // rather than written as null.
        uniqueID = ConfigUtils.getString(config, UNIQUE_ID_PROP);
        title = ConfigUtils.getString(config, TITLE_PROP);
        description = ConfigUtils.getString(config, DESCRIPTION_PROP);
        author = ConfigUtils.getString(config, AUTHOR_PROP);

        // Only a returned sub-config is parsed; a null result keeps searchMetaData null.
        Config sourceSearchMetaData = ConfigUtils.getConfig(config, SEARCH_META_DATA_PROP);
        if (sourceSearchMetaData != null) {
            searchMetaData = new SearchMetaDataConfig(sourceSearchMetaData);
        } else {
            searchMetaData = null;
        }
    }

    /**
     * @return The unique ID.
     */
    public String getUniqueID() {
        return uniqueID;
    }

    /**
     * @param uniqueID Unique ID to use.
     * @return This object for method chaining.
     */
    public IdentificationConfig setUniqueID(String uniqueID) {
        this.uniqueID = uniqueID;
        return this;
    }

    /**
     * @return The title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param title Title to use.
     * @return This object for method chaining.
     */
    public IdentificationConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * @return The description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description Description to use.
     * @return This object for method chaining.
     */
    public IdentificationConfig setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * @return The author.
     */
    public String getAuthor() {
        return author;
    }

    /**
     * @param author Author to use.
     * @return This object for method chaining.
     */
    public IdentificationConfig setAuthor(String author) {
        this.author = author;
        return this;
    }

    /**
     * @return The search metadata.
     */
    public SearchMetaDataConfig getSearchMetaData() {
        return searchMetaData;
    }

    /**
     * @param searchMetaData Search metadata to use.
     * @return This object for method chaining.
     */
    public IdentificationConfig setSearchMetaData(SearchMetaDataConfig searchMetaData) {
        this.searchMetaData = searchMetaData;
        return this;
    }

    /**
     * Only non-null fields are written, so reading this map back through the Config constructor
     * gives null for every skipped property. Search metadata is nested as its own map under the
     * searchMetaData key.
     */
    @Override
    protected void fillMap(Map<String, Object> props) {

        if (uniqueID != null) {
            props.put(UNIQUE_ID_PROP, uniqueID);
        }
        if (title != null) {
            props.put(TITLE_PROP, title);
        }
        if (author != null) {
            props.put(AUTHOR_PROP, author);
        }
        if (description != null) {
            props.put(DESCRIPTION_PROP, description);
        }
        if (searchMetaData != null) {
            final Map<String, Object> searchProps = new HashMap<String, Object>();
            searchMetaData.fillMap(searchProps);
            props.put(SEARCH_META_DATA_PROP, searchProps);
        }

    }

    /**
     * Return the ID from the given config without doing any more parsing...
     * 
     * @param config Config to get ID from.
     * @return The ID, null if not found.
     */
    public static String getIDFromConfig(Config config) {

        assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");

        // Only uniqueID is read; the rest of the config is not parsed. A ConfigException from the
        // lookup becomes null instead of being thrown, so callers must handle a null ID.
        try {
            return ConfigUtils.getString(config, UNIQUE_ID_PROP);
        } catch (ConfigException e) {
            return null;
        }

    }
}
