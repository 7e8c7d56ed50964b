package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The metadata for this block that is intended to make the block more easily searched for,
 * and thus more easily found.
 */
public final
class SearchMetaDataConfig extends BaseConfig
{
	private static final String PRIMARY_CATEGORY_PROP = "primaryCategory"; //$NON-NLS-1$
	private static final String SECONDARY_CATEGORIES_PROP = "secondaryCategories"; //$NON-NLS-1$
	private static final String KEYWORDS_PROP = "keywords"; //$NON-NLS-1$

	private String primaryCategory;
	private List<String> secondaryCategories;
	private List<String> keywords;

	public SearchMetaDataConfig()
	{
		super();
	}

	public
	SearchMetaDataConfig(
        ISearchMetaData source
        )
	{
		// This is only an assertion. With assertions disabled, a null source fails with a
		// NullPointerException on the next line instead.
		assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source"); //$NON-NLS-1$
		this.primaryCategory = source.getPrimaryCategory();

		// A null array stays null rather than becoming an empty list, so fillMap omits the key
		// instead of writing an empty list.
		final String[] sc = source.getSecondaryCategories();
		if (sc != null)
		{
			this.secondaryCategories = new ArrayList<>(Arrays.asList(sc));
		}
		else
		{
			this.secondaryCategories = null;
		}

		final String[] keywords = source.getKeywords();
		if (keywords != null)
		{
			this.keywords = new ArrayList<>(Arrays.asList(keywords));
		}
		else
		{
			this.keywords = null;
		}
	}

	/**
	 * A key absent from the config is read through ConfigUtils, not by direct access on the
	 * config.
	 */
	public
	SearchMetaDataConfig(
        Config config
        )
	{
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config"); //$NON-NLS-1$
		this.primaryCategory = ConfigUtils.getString(config, PRIMARY_CATEGORY_PROP);
		this.secondaryCategories = ConfigUtils.getStringList(config, SECONDARY_CATEGORIES_PROP);
		this.keywords = ConfigUtils.getStringList(config, KEYWORDS_PROP);
	}

	/**
	 * @return
	 *   the primary category for this building block, null indicating not set.
	 */
	public String
	getPrimaryCategory()
	{
		return this.primaryCategory;
	}

	/**
	 * @param primaryCategory
	 * @return
	 *   this object (for chaining)
	 */
	public SearchMetaDataConfig
	setPrimaryCategory(
        String primaryCategory
        )
	{
		this.primaryCategory = primaryCategory;
		return this;
	}

	/**
	 * @return
	 *   a list of secondary categories used to help index building blocks.  null indicates no secondary categories are set, 
	 *   otherwise a list of secondary categories is returned.
	 */
	public List<String>
	getSecondaryCategories()
	{
		return this.secondaryCategories;
	}

	/**
	 * @param secondaryCategories
	 *   Should not be null.
	 * @return
	 *   this object (for chaining)
	 */
	public SearchMetaDataConfig
	setSecondaryCategories(
        List<String> secondaryCategories
        )
	{
		this.secondaryCategories = secondaryCategories;
		return this;
	}

	/**
	 * @param secondaryCategory
	 *   Should not be null.
	 * @return
	 *   this object (for chaining)
	 */
	public SearchMetaDataConfig
	addSecondaryCategory(
        String secondaryCategory
        )
	{
		assert secondaryCategory != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "secondaryCategory"); //$NON-NLS-1$
		// The list is created lazily on the first add, so a config that never gets a category
		// keeps null and writes no key.
		if (this.secondaryCategories == null)
		{
			this.secondaryCategories = new ArrayList<>();
		}

		this.secondaryCategories.add(secondaryCategory);
		return this;
	}

	/**
	 * @return
	 *   a list of keywords used to help index building blocks.  null indidcates that no keywords are set, otherwise,
	 *   a list of keywords is returned.
	 */
	public List<String>
	getKeywords()
	{
		return this.keywords;
	}

	/**
	 * @param keywords
	 *   Should not be null.
	 * @return
	 *   this object (for chaining)
	 */
	public SearchMetaDataConfig
	setKeywords(
        List<String> keywords
        )
	{
		this.keywords = keywords;
		return this;
	}

	/**
	 * @param keyword
	 *   Should not be null.
	 * @return
	 *   this object (for chaining)
	 */
	public SearchMetaDataConfig
	addKeyword(
        String keyword
        )
	{
		assert keyword != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "keyword"); //$NON-NLS-1$
		// The list is created lazily here as well, so "no keywords" stays distinct from an empty
		// list.
		if (this.keywords == null)
		{
			this.keywords = new ArrayList<>();
		}

		this.keywords.add(keyword);
		return this;
	}

	/**
	 * Each property is written only when non-null. An empty list set through a setter is still
	 * written, as an empty list.
	 */
	@Override
	protected void
	fillMap(
	    Map<String, Object> props
	    )
    {
        if (this.primaryCategory != null)
        {
            props.put(PRIMARY_CATEGORY_PROP, this.primaryCategory);
        }
        if (this.secondaryCategories != null)
        {
            props.put(SECONDARY_CATEGORIES_PROP, this.secondaryCategories);
        }
        if (this.keywords != null)
        {
            props.put(KEYWORDS_PROP, this.keywords);
        }
    }

}
