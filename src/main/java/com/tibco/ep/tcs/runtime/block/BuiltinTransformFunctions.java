package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.expr.ExprException;
import com.streambase.sb.expr.TypecheckEnv;
import com.streambase.sb.expr.op.COpTable;
import com.streambase.sb.expr.op.CallJavaAliasedOp;
import com.streambase.sb.util.Location;
import com.tibco.ep.dtm.configuration.hocon.schema.ConfigRenderer;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.config.TupleSchemaFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Class for custom functions available to all block transformations.
 *
 *
 */
//
// NOTE: To add new custom functions, do the following:
//    1) Create a public static method that returns desired result.
//    2) Add the method name as a static final String to represent the method
//    3) Add the alias name as a static final String to represent the method
//    4) Add custom function using static CUSTOM_FUNCTIONS array and add an instance of a CustomFunctionInfo for the function
//
public final class BuiltinTransformFunctions {

	/**
	 * Aliases are the names used inside transformation expressions. Each method name must match a
	 * public static method of this class whose parameter and return types fit its
	 * CustomFunctionInfo entry.
	 */
	static final String CONFIG_FUNC_ALIAS = "theConfiguration"; //$NON-NLS-1$
	private static final String CONFIG_FUNC_METHOD_NAME = "getCurrentConfigAsTuple"; //$NON-NLS-1$
	private static final String SCHEMA_TO_XML_ALIAS = "tupleSchemaToXML"; //$NON-NLS-1$
	private static final String SCHEMA_TO_XML_METHOD_NAME = "hoconTupleSchemaToXML"; //$NON-NLS-1$
	private static final String FLOW_ELT_INFO_ALIAS = "flowElementInformation"; //$NON-NLS-1$
	private static final String FLOW_ELT_INFO_METHOD_NAME = "getCurrentFlowElementInfoAsTuple"; //$NON-NLS-1$
	private static final String OBJECT_LIST_TO_PARAMS_ALIAS = "objectListToParameterList"; //$NON-NLS-1$
	private static final String OBJECT_LIST_TO_PARAMS_METHOD_NAME = "objectListToParams"; //$NON-NLS-1$
	private static final String COLUMN_FIELD_NAME = "column";
	private static final int COLUMN_MAX_VAL = 1;
	private static final String PROP_NAME_FIELD_NAME = "propertyName";
	static final Schema OBJECT_TO_PARAM_DESC = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.STRING, PROP_NAME_FIELD_NAME),
			Schema.createField(DataType.INT, COLUMN_FIELD_NAME) });
	private static final String PARAM_NAME_FIELD_NAME = "name";
	private static final String PARAM_VALUE_FIELD_NAME = "value";
	static final Schema NAME_VALUE_PAIR_SCHEMA = new Schema(null, new Schema.Field[] {
			Schema.createField(DataType.STRING, PARAM_NAME_FIELD_NAME),
			Schema.createField(DataType.STRING, PARAM_VALUE_FIELD_NAME) });
	private static final String CONFIG_TO_STRING = "theConfigurationAsString"; //$NON-NLS-1$
	private static final String CONFIG_TO_STRING_METHOD_NAME = "getCurrentConfigAsString"; //$NON-NLS-1$
	//
	// Schema reference
	//
	private static final SchemaReference TUPLE_SCHEMA_REFERENCE;

	static {
		// A bad classpath reference fails class initialisation with an unchecked error. Every
		// later use of this class would then also fail.
		try {
			TUPLE_SCHEMA_REFERENCE = new SchemaReference(
					"classpath:/com/tibco/ep/tcs/runtime/config/Common.schema#tupleSchemaType"); //$NON-NLS-1$
		} catch (ValidationException e) {
			throw new InternalErrorException(e);
		}
	}

	//
	// Current config for flow
	//
	private static ThreadLocal<Tuple> currentConfigInTupleForm = new ThreadLocal<>();
	/**
	 * Per-thread state: a caller sets the config before evaluating expressions and clears it
	 * afterwards. On a thread where nothing is set, the functions below see null.
	 */
	private static ThreadLocal<Config> currentConfigInHOCONForm = new ThreadLocal<>();

	//
	// Current FlowElementInfo
	// (in tuple format since only allowed in tuple forms).
	//
	private static ThreadLocal<Tuple> currentFlowElementInfoInTupleForm = new ThreadLocal<>();

	//
	// Info about each added custom function
	//
	private static class CustomFunctionInfo {

		private CustomFunctionInfo(String aliasName, String methodName, CompleteDataType[] argTypes, CompleteDataType returnType) {
			this.aliasName = aliasName;
			this.methodName = methodName;
			this.argTypes = argTypes;
			this.returnType = returnType;
		}

		private final String aliasName;
		private final String methodName;

		private final CompleteDataType[] argTypes;
		private final CompleteDataType returnType;
	}

	/**
	 * theConfiguration is left out of this list because its return schema depends on the block.
	 * installCustomGetConfigFunction installs it separately.
	 */
	private static CustomFunctionInfo[] CUSTOM_FUNCTIONS = new CustomFunctionInfo[] {
			//
			// Add entry for each custom function
			// Define alias, method name, argument types, and return type
			//
			new CustomFunctionInfo(SCHEMA_TO_XML_ALIAS, SCHEMA_TO_XML_METHOD_NAME, new CompleteDataType[] { CompleteDataType.forString() }, CompleteDataType.forString()),
			new CustomFunctionInfo(OBJECT_LIST_TO_PARAMS_ALIAS, OBJECT_LIST_TO_PARAMS_METHOD_NAME, new CompleteDataType[] {
					CompleteDataType.forString(),
					CompleteDataType.forList(
							CompleteDataType.forTuple(OBJECT_TO_PARAM_DESC)),
					CompleteDataType.forString() },
					CompleteDataType.forList(
							CompleteDataType.forTuple(NAME_VALUE_PAIR_SCHEMA))),
			new CustomFunctionInfo(CONFIG_TO_STRING, CONFIG_TO_STRING_METHOD_NAME, new CompleteDataType[] { },
					CompleteDataType.forString()),
			new CustomFunctionInfo(FLOW_ELT_INFO_ALIAS, FLOW_ELT_INFO_METHOD_NAME, new CompleteDataType[] { },
					CompleteDataType.forTuple(FlowElementInfo.getEventFlowSchema()))
	};

	/**
	 * Add set of custom functions to type checker.
	 *
	 * @param typecheckEnv
	 *            type checking environment. Must not be null
	 */
	static void installCustomFunctions(TypecheckEnv typecheckEnv) {
		Arrays.stream(CUSTOM_FUNCTIONS).forEach(info -> {
			installCustomFunction(typecheckEnv, info.aliasName, info.methodName, info.argTypes, info.returnType);
		});
	}

	/**
	 * Add custom function to type checker.
	 *
	 * @param typecheckEnv
	 *            type checking environment. Must not be null
	 * @param eventFlowSchema
	 *            schema for returned tuple.  Must not be null
	 */
	static void installCustomGetConfigFunction(TypecheckEnv typecheckEnv, Schema eventFlowSchema) {
		assert typecheckEnv != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "typecheckEnv"); //$NON-NLS-1$
		assert eventFlowSchema != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "eventFlowSchema"); //$NON-NLS-1$

		//
		// Install getCurrentConfig custom function
		//
		installCustomFunction(typecheckEnv, CONFIG_FUNC_ALIAS, CONFIG_FUNC_METHOD_NAME, new CompleteDataType[] { }, CompleteDataType.forTuple(eventFlowSchema));
	}

	/**
	 * Add custom function to type checker.
	 *
	 * @param typecheckEnv
	 *            type checking environment. Must not be null
	 * @param alias
	 *            alias name of the function
	 * @param methodName
	 *            method name in this class
	 * @param argTypes
	 *            complete data type for arguments
	 * @param returnType
	 *            complete data type for return
	 */
	private static void installCustomFunction(TypecheckEnv typecheckEnv, String alias, String methodName, CompleteDataType[] argTypes, CompleteDataType returnType) {
		//
		// Install custom function
		//
		final List<COpTable.Binding<String>> simpleBindings = new ArrayList<>();
		CallJavaAliasedOp op;
		try {
			op = new CallJavaAliasedOp(Location.NOWHERE, BuiltinTransformFunctions.class, methodName, argTypes,
					returnType, false);
		} catch (ExprException e) {
			// An ExprException here means a table entry does not match its Java method, so it is
			// treated as an internal error rather than a user problem.
			throw new InternalErrorException(e);
		}
		simpleBindings.add(new COpTable.Binding<>(alias, op));
		typecheckEnv.extendSimpleFunctions(simpleBindings);
	}

	/**
	 * Set current flow element configuration. (NOT a custom function)
	 *
	 * @param configTuple
	 *            current configuration as tuple. Must not be null
	 * @param config
	 *            current configuration. Must not be null
	 */
	static void setCurrentConfig(Tuple configTuple, Config config) {
		assert configTuple != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "configTuple"); //$NON-NLS-1$
		assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config"); //$NON-NLS-1$
		currentConfigInTupleForm.set(configTuple);
		currentConfigInHOCONForm.set(config);
	}

	/**
	 * Clear current flow element configuration. (NOT a custom function)
	 */
	static void clearCurrentConfig() {
		// Setting null rather than removing still makes later get calls on this thread return
		// null.
		currentConfigInTupleForm.set(null);
		currentConfigInHOCONForm.set(null);
	}

	/**
	 * Returns current configuration.
	 *
	 * @return current configuration for tuple form
	 */
	public static Tuple getCurrentConfigAsTuple() {
		return currentConfigInTupleForm.get();
	}

	/**
	 * Return current configuration.
	 *
	 * @return current configuration in HOCON format
	 */
	static Config getCurrentConfigAsHOCON() {
		return currentConfigInHOCONForm.get();
	}

	/**
	 * Set current flow element info.  (NOT a custom function)
	 *
	 * @param flowElementInfo
	 *            Flow element information.  Must not be null
	 */
	static void setCurrentFlowElementInfo(Tuple flowElementInfo) {
		assert flowElementInfo != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowElementInfo"); //$NON-NLS-1$
		currentFlowElementInfoInTupleForm.set(flowElementInfo);
	}

	/**
	 * Clear current flow element info. (NOT a custom function)
	 */
	static void clearCurrentFlowElementInfo() {
		currentFlowElementInfoInTupleForm.set(null);
	}
	/**
	 * Returns current flow element information.
	 *
	 * @return current flow element info
	 */
	public static Tuple getCurrentFlowElementInfoAsTuple() {
		return currentFlowElementInfoInTupleForm.get();
	}

	/**
	 * Returns schema for tuple configuration.  NOTE: Do not customize unless you pay attention to the
	 * ConfigSchema.Schema definition of tupleSchema.
	 *
	 * @param tupleSchemaPath
	 *            path for the tuple schema configuration. Must not be null
	 * @return the tuple schema as XML
	 */
	public static String hoconTupleSchemaToXML(String tupleSchemaPath) {
		assert tupleSchemaPath != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "tupleSchemaPath"); //$NON-NLS-1$
		// The value is read from this thread's HOCON config. If the path is absent, the result is
		// null rather than an error.
		ConfigValue cv = ConfigUtils.getConfigValue(currentConfigInHOCONForm.get(), tupleSchemaPath);
		if (cv == null) {
			return null;
		}
		final Validator validator = new Validator();
		final TupleSchemaFactory tupleSchemaFactory = new TupleSchemaFactory(Thread.currentThread().getContextClassLoader(), validator);
		// An inline object must validate against tupleSchemaType. A string value skips this check,
		// and any other value type yields null.
		if (cv.valueType().equals(ConfigValueType.OBJECT)) {
			ValidationResult res = validator.validate(((ConfigObject)cv).toConfig(), TUPLE_SCHEMA_REFERENCE);
			if (res.getErrorCount() > 0) {
				return null;
			}
		} else if (!cv.valueType().equals(ConfigValueType.STRING)) {
			return null;
		}
		final FlowValidationProblemList problems = new FlowValidationProblemList();
		// Any schema-building error is swallowed and reported as a null result; the problems list
		// is discarded.
		Schema tupleSchema = tupleSchemaFactory.createSchema(currentConfigInHOCONForm.get(), tupleSchemaPath, problems);
		if (problems.getErrorCount() > 0) {
			return null;
		}
		return TupleSchemaFactory.toSchemaXML(tupleSchema);
	}

	/**
	 * Returns list of parameters from a list of objects
	 *
	 * @param inputObjectListPath
	 *            input object list path.  Must not be null
	 * @param objectToParamDescs
	 *            list fo object to parameter descriptions. Must not be null
	 * @param outputParamPrefix
	 *            output parameter name prefix. Must not be null
	 * @return list of parameter tuples
	 * @throws StreamBaseException
	 *             in case of error
	 */
	public static List<Tuple> objectListToParams(String inputObjectListPath, List<Tuple> objectToParamDescs,
			String outputParamPrefix) throws StreamBaseException {
		assert inputObjectListPath != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "inputObjectListPath"); //$NON-NLS-1$
		assert objectToParamDescs != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "objectToParamDescs"); //$NON-NLS-1$
		assert outputParamPrefix != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "outputParamPrefix"); //$NON-NLS-1$

		//
		// Initialization for method
		//
		final List<Tuple> outputParams = new ArrayList<>();
		// Descriptor order is kept by the LinkedHashMap and sets the output order within each row.
		// If a property name repeats, its first column wins. Getter failures are rethrown
		// unchecked because the lambdas cannot throw checked exceptions.
		final Map<String, Integer> paramMap = objectToParamDescs.stream()
                .collect(Collectors.toMap((t)-> {try { return t.getString(PROP_NAME_FIELD_NAME); } catch (StreamBaseException e) { throw new InternalErrorException(e.getMessage(), e); }},
						(t)-> {try { return t.getInt(COLUMN_FIELD_NAME); } catch (StreamBaseException e) { throw new InternalErrorException(e.getMessage(), e); }},
						(a, b)-> a, LinkedHashMap::new));	// Ordered map, but do not attempt to check for key uniqueness (so get first value for key)

		//
		// Get list of input objects
		// If none return empty list
		//
		final List<? extends Config> inputObjects;
		try {
			// A missing path or a value that is not a list of objects gives an empty result
			// instead of an error.
			inputObjects = ConfigUtils.getConfigList(currentConfigInHOCONForm.get(), inputObjectListPath);
		} catch (ConfigException e) {
			return outputParams;
		}
		if (inputObjects == null) {
			return outputParams;
		}

		//
		// Run through list of object extracting values
		//
		int rowNumber = 0;
		for (Config inputObject : inputObjects) {
			for (Map.Entry<String, Integer> ent : paramMap.entrySet()) {
				if (inputObject.hasPath(ent.getKey())) {
					// The column check runs only when an object has the property. A descriptor
					// with an out-of-range column that never matches is not reported. Only values
					// above 1 are rejected.
					if (ent.getValue() > COLUMN_MAX_VAL) {
						throw new StreamBaseException(MessageFormat.format(BlockMessageBundle.BUILTIN_OBJECT_LIST_TO_PARAMS_INVALID_COLUMN,  ent.getValue(), COLUMN_MAX_VAL));
					}
					final ConfigValue cv = inputObject.getValue(ent.getKey());
					final Tuple outputParam = NAME_VALUE_PAIR_SCHEMA.createTuple();
					try {
						// Example: prefix "p", column 1, third object (row 2) gives the name
						// "p-col1.2".
						outputParam.setString(PARAM_NAME_FIELD_NAME, String.format("%s-col%d.%d", outputParamPrefix, ent.getValue(), rowNumber)); //$NON-NLS-1$
						// The unwrapped Java value is converted to text. For example, the number 5
						// becomes "5", and a nested object becomes its map's toString form.
						outputParam.setString(PARAM_VALUE_FIELD_NAME, cv.unwrapped().toString());
						outputParams.add(outputParam);
					} catch (StreamBaseException e) {
						throw new InternalErrorException(e.getMessage(), e);
					}
				}
			}
			// The row number counts every input object, including those that produced no
			// parameters, so numbering can have gaps.
			rowNumber++;
		}
		return outputParams;
	}

	/**
	 * Returns current flow element configuration as string.
	 *
	 * @return current configuration as string
	 */
	public static String getCurrentConfigAsString() {
		// The current thread's config is rendered without the envelope. It is null if
		// setCurrentConfig was not called on this thread.
		return new ConfigRenderer().render(currentConfigInHOCONForm.get(), new ConfigRenderer.RenderOptions().setWithEnvelope(false));
	}
}
