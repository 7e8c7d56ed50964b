package com.tibco.ep.tcs.runtime.config;

/**
 * Interface for transformation definitions.
 */
public interface ITransformation {

	/**
	 * @return Field name being transformed.
	 */
	public String getFieldName();
	
	/**
	 * @return Expression.
	 */
	public String getExpression();
}
