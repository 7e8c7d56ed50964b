package com.tibco.ep.tcs.runtime;

import com.tibco.ep.dtm.logging.MessageBundle;

/** MessageBundle for {@link com.tibco.ep.tcs} classes */
public class RuntimeMessageBundle extends MessageBundle
{
	

	static {
		// Class initialization runs this before any static field of this class is read, so
		// whatever it sets is already in place when other classes use the static imports.
		MessageBundle.initializeMessages(RuntimeMessageBundle.class);
	}
	
	/** Message for a value that must not be null; {0} is the value's name. */
	public static String TCS_NULL_VALUE;

	/** Header for a problem list; {0} is the number of problems. */
	public static String FLOW_VALIDATION_PROBLEM_LIST_HEADER;

	/** Header for a validation result. */
	public static String FLOW_VALIDATION_RESULT_HEADER;
	
	/** Message for an invalid error index; {0} is the index. */
	public static String FLOW_VALIDATION_PROBLEM_LIST_INVALID_ERROR_INDEX;

	/** Message for an invalid warning index; {0} is the index. */
	public static String FLOW_VALIDATION_PROBLEM_LIST_INVALID_WARNING_INDEX;

	/** Message for an unsupported problem list operation. */
	public static String FLOW_VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED;
	
	/** Message for converting an empty problem list into an exception. */
	public static String FLOW_VALIDATION_PROBLEM_LIST_EMPTY;

}
