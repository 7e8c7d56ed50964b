/*
 * A transformation that also names its operation: add, declare, remove or replace.
 */
package com.tibco.ep.tcs.runtime.config;

public interface IAdditionalTransformation extends ITransformation {

	public enum OperationType {
		ADD,
		DECLARE,
		REMOVE,
		REPLACE
	};

	public OperationType getOperation();

}
