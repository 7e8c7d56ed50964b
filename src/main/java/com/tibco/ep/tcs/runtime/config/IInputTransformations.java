package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for input transformation definitions.
 */
public interface IInputTransformations {

	/**
	 * Enumeration of start field sets.
	 */
	public static enum StartFieldSetType {
		/**
		 * Start with all incoming fields.
		 */
		ALL,

		/**
		 * Start with no fields.
		 */
		NONE
	}

	/**
	 * @return Start field set.
	 */
	public StartFieldSetType getStartFieldSet();

	/**
	 * @return Field prefix (may be null).
	 */
	public String getFieldPrefix();

	/**
	 * @return Field suffix (may be null).
	 */
	public String getFieldSuffix();

	/**
	 * @return Transformations the user has requested.
	 */
	public IInputTransformation[] getTransformations();
}
