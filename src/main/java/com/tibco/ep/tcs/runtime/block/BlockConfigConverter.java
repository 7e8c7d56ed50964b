package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Schema.Field;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.streambase.sb.expr.ExprContext;
import com.streambase.sb.expr.type.CListType;
import com.streambase.sb.expr.type.CType;
import com.streambase.sb.runtime.RuntimeEnv;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaExplorer;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles converting between EventFlow tuples and representative schemas and HOCON configuration
 * objects and transform expression configuration types.
 */
final class BlockConfigConverter {

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(BlockConfigConverter.class);
	
	private final SchemaExplorer explorer;
	private final Schema eventFlowTupleSchema;
	private final ExprContext exprCtx;
	
	/**
	 * Constructor.
	 * 
	 * @param navigator				block specification detailing configuration
	 * @param blockInstanceConfig	configuration for this block
	 * @param transformationExpressions	transformation expressions
	 * @throws TCSRuntimeException if a problem occurs parsing the schema or transformation expressions
	 */
	BlockConfigConverter(final SchemaNavigator navigator, final Config blockInstanceConfig, final Set<String> transformationExpressions) throws TCSRuntimeException {
		assert (navigator != null) : 
			MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "navigator");
		assert (blockInstanceConfig != null) : 
			MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockInstanceConfig");
		assert (transformationExpressions != null) : 
			MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "transformationExpressions");
	
		// The spec is checked before any conversion. The root must be an OBJECT because the
		// configuration becomes a single tuple.
		explorer = new SchemaExplorer(navigator);
		final String rootPath = "";
		
		// Check schema at the root level to be defensive
		
		final List<com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type> types = explorer.getTypes();
		checkSchemaType(types, rootPath);
		if (!types.get(0).equals(com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type.OBJECT)) {
			throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_CONFIG_CONV_TOP_LEVEL_TYPE_NOT_OBJECT, explorer.getID(), types.get(0)));
		}
		
		// Now recursively iterate the root config objects generating appropiate schema entries

		final Set<ConfigPath> configPaths = getAllPaths(transformationExpressions);
		DEBUG_LOGGER.trace("Creating EventFlow tuple schema from HOCON configuration object");
		eventFlowTupleSchema = toEventFlowObjectSchema(blockInstanceConfig.root(), configPaths, rootPath);
		
		// Create a run time expression context with this accessible via a custom function
		
		RuntimeEnv runtimeEnv;
		try {
			runtimeEnv = new RuntimeEnv();
		} catch (StreamBaseException e) {
			// Failure to create a runtime environment is treated as an internal error rather than
			// a configuration problem.
			throw new InternalErrorException(e);
		}
		// The get-config function is typed against the tuple schema, so the schema must exist
		// before it is installed and before the expression context is built.
		BuiltinTransformFunctions.installCustomGetConfigFunction(runtimeEnv.getTypecheckEnv(), eventFlowTupleSchema);
		BuiltinTransformFunctions.installCustomFunctions(runtimeEnv.getTypecheckEnv());
		
		DEBUG_LOGGER.trace("Creating expression context for converter");
		exprCtx = new ExprContext(runtimeEnv.getTypecheckEnv());
		
		DEBUG_LOGGER.trace("Config converter created");
	}
	
	private Schema toEventFlowObjectSchema(final ConfigObject configObject, final Set<ConfigPath> pathExpressions, final String schemaPath) throws TCSRuntimeException {
		DEBUG_LOGGER.trace("Creating OBJECT field for \"{}\"", schemaPath);
		
		final Map<String, Field> fields = new HashMap<>();
		for (final Map.Entry<String, ConfigValue> ent : configObject.entrySet()) {
			final String propName = ent.getKey();
			final ConfigValue propValue = ent.getValue();
			
			// Paths are made relative to this property before recursing. This keeps the spec
			// lookups at each level in step with subSchemaPath.
			final Set<ConfigPath> subExpressions = getComplexPathsWithFirstProperty(propName, pathExpressions); // relative paths of all transformation expressions sub referencing this property
			final String subSchemaPath = ConfigUtils.appendToPath(schemaPath, new String[] {propName});

			switch (propValue.valueType()) {
			case BOOLEAN:
				DEBUG_LOGGER.trace("Creating BOOL field for \"{}\"", subSchemaPath);
				fields.put(propName, Schema.createField(DataType.BOOL, propName));
				break;
			case LIST:
				// Special handling for LONG lists given as byte size strings
				
				if (((ConfigList) propValue).size() > 0 && ((ConfigList) propValue).get(0).valueType().equals(ConfigValueType.STRING)) { // looks like a LONG list?
					try {
						configObject.toConfig().getBytesList(propName);
						fields.put(propName, Schema.createListField(propName, CompleteDataType.forSimpleType(DataType.LONG)));
						break;
					} catch (ConfigException e) {
						// Not a LONG list after all
					}
				}
				DEBUG_LOGGER.trace("Creating LIST field for \"{}\"", subSchemaPath);
				fields.put(propName, Schema.createListField(propName, toEventFlowElementType((ConfigList) propValue, subExpressions, subSchemaPath, 1)));
				break;
			case NUMBER:
				// The unwrapped Java type follows the literal's magnitude. 5 gives INT, 3000000000
				// gives LONG and 1.5 gives DOUBLE. A later configuration whose value does not fit
				// the chosen type makes the typed getter in toEventFlowTuple throw
				// ConfigException.
				final Object numVal = propValue.unwrapped();
				if (numVal instanceof Integer) {
					DEBUG_LOGGER.trace("Creating INT field for \"{}\"", subSchemaPath);
					fields.put(propName, Schema.createField(DataType.INT, propName));
				} else if (numVal instanceof Long) {
					DEBUG_LOGGER.trace("Creating LONG field for \"{}\"", subSchemaPath);
					fields.put(propName, Schema.createField(DataType.LONG, propName));
				} else {
					DEBUG_LOGGER.trace("Creating DOUBLE field for \"{}\"", subSchemaPath);
					fields.put(propName, Schema.createField(DataType.DOUBLE, propName));
				}
				break;
			// A null value adds no field here. The loop below can still add one from the schema
			// spec if an expression references the property.
			case NULL:
				// Do nothing
				break;
			case OBJECT:
				fields.put(propName, Schema.createTupleField(propName, toEventFlowObjectSchema((ConfigObject) propValue, subExpressions, subSchemaPath)));
				break;
			case STRING:

				// A string may be an integer with a unit suffix per the spec. Such a field becomes
				// LONG and is read with getBytes, so the tuple holds the converted number.
				final List<com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type> subObjectPropTypes = explorer.getTypes(subSchemaPath);
				checkSchemaType(subObjectPropTypes, subSchemaPath);
				if (subObjectPropTypes.get(0).equals(com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type.INTEGER_WITH_UNIT_SUFFIX)) {
					DEBUG_LOGGER.trace("Creating LONG field for integer-with-unit-suffix \"{}\"", subSchemaPath);
					fields.put(propName, Schema.createField(DataType.LONG, propName));
				} else {
					DEBUG_LOGGER.trace("Creating STRING field for \"{}\"", subSchemaPath);
					fields.put(propName, Schema.createField(DataType.STRING, propName));
				}
				break;
			default:
				assert false;
			}
		}
			
		// Add fields for expression paths that are not in the configuration object, but only where
		// the schema spec defines a matching property

		DEBUG_LOGGER.trace("Looking for expressions not contained in the configuration object");
		// Properties missing from the configuration get a field only when an expression uses them
		// and the spec defines them. Their values are then always NULL in toEventFlowTuple, since
		// hasPath is false.
		final TreeSet<String> propNames = explorer.getMatchingProperties(schemaPath);
		for (final String propName : getExpressionFirstElements(pathExpressions)) {
			final String propSchemaPath = ConfigUtils.appendToPath(schemaPath, new String[] {propName});
			
			if (!propNames.contains(propName)) { // this expression cannot refer to anything in the schema spec
				DEBUG_LOGGER.debug("Ignoring expression path element \"{}\", no matching property in {}", propName, propSchemaPath);
				continue;
			} else if (fields.containsKey(propName)) { // this property already present
				DEBUG_LOGGER.trace("Expression using property \"{}\" is already present, ignoring", propName);
				continue;
			} else {
				// We have an expression involving a property not in the configuration object but specified
				final Set<ConfigPath> subExpressions = getComplexPathsWithFirstProperty(propName, pathExpressions); // relative paths of all transformation expressions sub referencing this property
				final List<com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type> propTypes = explorer.getTypes(propSchemaPath);
				checkSchemaType(propTypes, propSchemaPath);
				// Only the first spec type is used. Missing properties get a type from the spec
				// alone, so a NUMBER is always DOUBLE here, unlike a present number.
				switch(propTypes.get(0)) {
				case ARRAY:
					fields.put(propName, Schema.createListField(propName, toEventFlowElementType(ConfigValueFactory.fromIterable(Collections.emptyList()), subExpressions, propSchemaPath, 1)));
					break;
				case BOOLEAN:
					DEBUG_LOGGER.trace("Creating BOOL field for \"{}\"", propSchemaPath);
					fields.put(propName, Schema.createField(DataType.BOOL, propName));
					break;
				case INTEGER:
					DEBUG_LOGGER.trace("Creating INT field for \"{}\"", propSchemaPath);
					fields.put(propName, Schema.createField(DataType.INT, propName));
					break;
				case INTEGER_WITH_UNIT_SUFFIX:
					DEBUG_LOGGER.trace("Creating LONG field for \"{}\"", propSchemaPath);
					fields.put(propName, Schema.createField(DataType.LONG, propName));
					break;
				case NULL:
					DEBUG_LOGGER.trace("Creating STRING field for \"{}\" null value", propSchemaPath);
					fields.put(propName, Schema.createField(DataType.STRING, propName));
					break;
				case NUMBER:
					DEBUG_LOGGER.trace("Creating DOUBLE field for \"{}\"", propSchemaPath);
					fields.put(propName, Schema.createField(DataType.DOUBLE, propName));
					break;
				case OBJECT:
					fields.put(propName, Schema.createTupleField(propName, toEventFlowObjectSchema(ConfigFactory.empty().root(), subExpressions, propSchemaPath)));
					break;
				case STRING:
					DEBUG_LOGGER.trace("Creating STRING field for \"{}\"", propSchemaPath);
					fields.put(propName, Schema.createField(DataType.STRING, propName));
					break;
				default:
					throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_CONFIG_CONV_UNSUPPORTED_HOCON_TYPE, explorer.getID(), propSchemaPath, propTypes.get(0)));
				}
			}
		}
		// Field order follows HashMap iteration, not configuration order. toEventFlowTuple looks
		// values up by field name, so it does not depend on this order.
		return new Schema(null, fields.values().toArray(new Field[fields.size()]));
	}
	
	private Set<String> getExpressionFirstElements(final Set<ConfigPath> pathSet) {	
		return pathSet
				.stream()
				.map(path -> path.getFirst())
				.filter(pathElt -> pathElt != null)
				.collect(Collectors.toCollection(HashSet::new));
	}
	
	private Set<ConfigPath> getComplexPathsWithFirstProperty(final String leadingEltName, final Set<ConfigPath> pathSet) {
		return pathSet
				.stream()
				.map(path -> path.makeSubExpressionOf(leadingEltName))
				.filter(sub -> sub != null)
				.collect(Collectors.toCollection(HashSet::new));
	}
	
	private Set<ConfigPath> getComplexPathsWithArrayReference(final Set<ConfigPath> pathSet) {
		return pathSet
				.stream()
				.map(path -> path.makeSubExpressionOfArrayReference())
				.filter(sub -> sub != null)
				.collect(Collectors.toCollection(HashSet::new));
	}
	
	private CompleteDataType toEventFlowElementType(final ConfigList configList, final Set<ConfigPath> pathExpressions, final String schemaPath, final int arrayDimension) throws TCSRuntimeException {
		DEBUG_LOGGER.trace("Creating LIST element type for \"{}\"", schemaPath);
		// The spec describes list elements at index 0. For "a.b" the element lookups use "a.b[0]".
		final String eltSchemaPath = String.format("%s[0]", schemaPath); // elements of an array appear as if indexed at 0
		
		ConfigValue sampleArrayElt = null;
		final Set<ConfigPath> subExpressions = getComplexPathsWithArrayReference(pathExpressions); // get all the [] expressions of this schema path
		// Elements are folded into one sample so that an object element schema covers the union of
		// keys across elements. Mixed value types, such as a number next to a string, are
		// rejected.
		for (final ConfigValue elt : configList) {
			if (sampleArrayElt == null) {
				sampleArrayElt = elt;
			} else {
				if (!sampleArrayElt.valueType().equals(elt.valueType())) {
					throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_CONFIG_CONV_HETEROGENEOUS_ARRAYS_NOT_SUPPORTED, explorer.getID(), schemaPath));
				}
				sampleArrayElt = mergeElements(sampleArrayElt, elt, schemaPath);
			}
		}
		if (sampleArrayElt != null) {
			switch (sampleArrayElt.valueType()) {
			case BOOLEAN:
				DEBUG_LOGGER.trace("Creating BOOL list element type for \"{}\"", schemaPath);
				return CompleteDataType.forSimpleType(DataType.BOOL);
			case LIST:
				// Nested lists use the combined elements of all inner lists, merged by
				// mergeElements, and the index-stripped sub-paths.
				return CompleteDataType.forList(toEventFlowElementType((ConfigList) sampleArrayElt, subExpressions, eltSchemaPath, arrayDimension+1));
			case NUMBER:
				final Object numVal = sampleArrayElt.unwrapped();
				if (numVal instanceof Integer) {
					DEBUG_LOGGER.trace("Creating INT list element type for \"{}\"", schemaPath);
					return CompleteDataType.forSimpleType(DataType.INT);
				} else if (numVal instanceof Long) {
					DEBUG_LOGGER.trace("Creating LONG list element type for \"{}\"", schemaPath);
					return CompleteDataType.forSimpleType(DataType.LONG);
				} else {
					DEBUG_LOGGER.trace("Creating DOUBLE list element type for \"{}\"", schemaPath);
					return CompleteDataType.forSimpleType(DataType.DOUBLE);
				}
			case NULL:
				DEBUG_LOGGER.trace("Creating STRING list element type \"{}\" null value", schemaPath);
				return CompleteDataType.forSimpleType(DataType.STRING);
			case OBJECT:
				DEBUG_LOGGER.trace("Creating OBJECT list element type for \"{}\"", schemaPath);
				return CompleteDataType.forTuple(toEventFlowObjectSchema((ConfigObject) sampleArrayElt, subExpressions, eltSchemaPath));
			case STRING:
				DEBUG_LOGGER.trace("Creating STRING list element type for \"{}\"", schemaPath);
				return CompleteDataType.forSimpleType(DataType.STRING);
			default:
				assert false;
				return null;
			}
		} else {
			// An empty list gives no sample. With no referencing expressions the element type does
			// not matter for values, so STRING is used.
			if(pathExpressions.size() > 0) { // if expressions reference the empty list, try to work out its element type from the schema spec.
				DEBUG_LOGGER.trace("List is empty, trying to generate a schema from expressions referencing the list");

				final List<com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type> itemTypes = explorer.getTypes(eltSchemaPath);
				checkSchemaType(itemTypes, schemaPath);
				switch(itemTypes.get(0)) {
				case ARRAY:
					return CompleteDataType.forList(toEventFlowElementType(ConfigValueFactory.fromIterable(Collections.emptyList()), subExpressions, eltSchemaPath, arrayDimension + 1));
				case BOOLEAN:
					DEBUG_LOGGER.trace("Creating BOOL list element type for \"{}\"", schemaPath);
					return CompleteDataType.forSimpleType(DataType.BOOL);
				case INTEGER:
					DEBUG_LOGGER.trace("Creating INT list element type for \"{}\"", schemaPath);
					return CompleteDataType.forSimpleType(DataType.INT);
				case INTEGER_WITH_UNIT_SUFFIX:
					// Unit-suffixed integers are only supported directly in a top-level list.
					// toEventFlowTuple fills LIST<LONG> via getBytesList only at that level, and
					// toEventFlowList has no path for nested LONG lists.
					if (arrayDimension > 1) {
						throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_CONFIG_CONV_UNSUPPORTED_NESTED_ARRAY_TYPE, explorer.getID(), eltSchemaPath, itemTypes.get(0)));
					}
					DEBUG_LOGGER.trace("Creating LONG list element type for \"{}\"", schemaPath);
					return CompleteDataType.forSimpleType(DataType.LONG);
				case NULL:
					DEBUG_LOGGER.trace("Creating STRING list element type for \"{}\" null value", schemaPath);
					return CompleteDataType.forSimpleType(DataType.STRING); // need to put something
				case NUMBER:
					DEBUG_LOGGER.trace("Creating DOUBLE list element type for \"{}\"", schemaPath);
					return CompleteDataType.forSimpleType(DataType.DOUBLE);
				case OBJECT:
					DEBUG_LOGGER.trace("Creating OBJECT list element type for \"{}\"", schemaPath);
					return CompleteDataType.forTuple(toEventFlowObjectSchema(ConfigFactory.empty().root(), subExpressions, eltSchemaPath));
				case STRING:
					DEBUG_LOGGER.trace("Creating STRING list element type for \"{}\"", schemaPath);
					return CompleteDataType.forSimpleType(DataType.STRING);
				default:
					throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_CONFIG_CONV_UNSUPPORTED_HOCON_TYPE, explorer.getID(), eltSchemaPath, itemTypes.get(0)));
				}
			} else {
				return CompleteDataType.forSimpleType(DataType.STRING);
			}
		}
	}
	
	/**
	 * Both values must have the same type. Lists are concatenated, so [[1],[2]] samples as [1,2].
	 * For objects, withFallback lets the earlier element win on a shared key. For numbers the wider
	 * of INT, LONG and DOUBLE is kept. For other types the first value is kept.
	 */
	private ConfigValue mergeElements(final ConfigValue conf1, final ConfigValue conf2, final String schemaPath) throws TCSRuntimeException {
		if (!conf1.valueType().equals(conf2.valueType())) {
			throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_CONFIG_CONV_HETEROGENEOUS_ARRAYS_NOT_SUPPORTED, explorer.getID(), schemaPath));
		}
		if (conf1.valueType().equals(ConfigValueType.LIST)) {
			final List<ConfigValue> merged = new ArrayList<>((ConfigList) conf1);
			merged.addAll((ConfigList) conf2);
			return ConfigValueFactory.fromIterable(merged);
		} else if (conf1.valueType().equals(ConfigValueType.OBJECT)) {
			return conf1.withFallback(conf2);
		} else if (conf1.valueType().equals(ConfigValueType.NUMBER) && !(conf1.unwrapped() instanceof Double) && !(conf2.unwrapped() instanceof Integer)) {
			return conf2;
		} else {
			return conf1;
		}
	}
	
	/**
	 * Returns a representative schema of an EventFlow tuple based on the current schema spec. and any transformation expressions.
	 * 
	 * @return	representative EventFlow tuple schema
	 */
	Schema getEventFlowTupleSchema() {
		return eventFlowTupleSchema;
	}
	
	/**
	 * Returns the custom transformation expression context.
	 * @return expression context
	 */
	ExprContext getExprCtx() {
		return exprCtx;
	}
	
	/**
	 * Sets the current block configuration for use during this transform.
	 * 
	 * @param configTuple	configuration tuple to return 
	 * @param config 		configuration to return 
	 */
	void setBlockConfig(final Tuple configTuple, final Config config) {
		// The current configuration is handed to BuiltinTransformFunctions and is not stored on
		// this converter. Expressions evaluated afterwards see whichever configuration was set
		// last.
		BuiltinTransformFunctions.setCurrentConfig(configTuple, config);
	}
	
	/**
	 * Sets a flow element info tuple for use during this transform.
	 * 
	 * @param tuple		flow element info to return
	 */
	void setFlowInfo(final Tuple tuple) {
		// Like setBlockConfig, this hands the tuple to BuiltinTransformFunctions rather than
		// storing it here.
		BuiltinTransformFunctions.setCurrentFlowElementInfo(tuple);
	}
	
	/**
	 * Creates and returns the HOCON configuration as an EventFlow tuple.
	 * 
	 * @param hoconConfig 	HOCON configuration object to use
	 * @return	equivalent EventFlow tuple
	 */
	Tuple toTuple(final Config hoconConfig) {
		assert (hoconConfig != null) : 
			MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "hoconConfig");
	
		// The schema was fixed at construction, so this configuration should have the same shape
		// as the one used then.
		DEBUG_LOGGER.trace("Creating EventFlow tuple from HOCON configuration");
		
		final Tuple tuple = toEventFlowTuple(hoconConfig, eventFlowTupleSchema); 
		
		DEBUG_LOGGER.trace("Result is {}", tuple);
		
		return tuple;
	}
	
	/** 
	 * Creates and returns an EventFlow tuple with the specified schema based on the specified HOCON configuration (includes setting of NULL assignable fields)
	 * 
	 * @param hoconConfig	HOCON based configuration
	 * @param eventFlowTupleSchema	specified schema
	 * @return	equivalent EventFlow tuple
	 */
	private Tuple toEventFlowTuple(final Config hoconConfig, final Schema eventFlowTupleSchema) {
		
		try {
			final Tuple tuple = eventFlowTupleSchema.createTuple();
			final Field[] tupleFields = eventFlowTupleSchema.getFields();
			
			for (int i = 0; i < tupleFields.length; i++) {
				final String fieldName = tupleFields[i].getName();
				// hasPath is false both for absent keys and for HOCON null values, so both become
				// NULL fields.
				if (!hoconConfig.hasPath(fieldName)) {
					DEBUG_LOGGER.trace("Setting NULL field \"{}\"", fieldName);
					tuple.setNull(i); // implies field is NULL assignable
				} else {
					switch (tupleFields[i].getDataType()) {
						case BOOL:
							final boolean boolVal = hoconConfig.getBoolean(fieldName);
							DEBUG_LOGGER.trace("Setting BOOL field \"{}\" value to {}", fieldName, boolVal);
							tuple.setBoolean(i, boolVal);
							break;
						case DOUBLE:
							final double doubleVal = hoconConfig.getDouble(fieldName);
							DEBUG_LOGGER.trace("Setting DOUBLE field \"{}\" value to {}", fieldName, doubleVal);
							tuple.setDouble(i, doubleVal);
							break;
						case INT:
							final int intVal = hoconConfig.getInt(fieldName);
							DEBUG_LOGGER.trace("Setting INT field \"{}\" value to {}", fieldName, intVal);
							tuple.setInt(i, intVal);
							break;
						case LONG:
							// getBytes accepts plain numbers as well as unit-suffixed strings.
							// This lets LONG fields from either source share one read path.
							final long longVal = hoconConfig.getBytes(fieldName); // Handles integer byte sizes etc. and converts them 
							DEBUG_LOGGER.trace("Setting LONG field \"{}\" value to {}", fieldName, longVal);
							tuple.setLong(i, longVal);
							break;
						case LIST:
							// A LONG element type at this level only comes from byte-size string
							// lists or large numbers. Both are read with getBytesList.
							if (tupleFields[i].getElementType().getDataType().equals(DataType.LONG)) { // special list of long values specified as size strings?
								DEBUG_LOGGER.trace("Setting LIST<LONG> field \"{}\" value by descending", fieldName);
								tuple.setList(i, hoconConfig.getBytesList(fieldName));
							} else {
								DEBUG_LOGGER.trace("Setting LIST field \"{}\" value by descending", fieldName);
								tuple.setList(i, toEventFlowList(hoconConfig.getList(fieldName), tupleFields[i].getElementType()));
							}
							break;
						case STRING:
							final String stringVal = hoconConfig.getString(fieldName);
							DEBUG_LOGGER.trace("Setting STRING field \"{}\" value to {}", fieldName, stringVal);
							tuple.setString(i, stringVal);
							break;
						case TUPLE:
							DEBUG_LOGGER.trace("Setting TUPLE field \"{}\" value by descending", fieldName);
							tuple.setTuple(i, toEventFlowTuple(hoconConfig.getConfig(fieldName), tupleFields[i].getSchema()));
							break;
						default:
							assert false;
							break;
					}
				}
			}
			// A ConfigException from a value that does not match the schema type is not caught
			// here and reaches the caller.
			return tuple;
		} catch (TupleException e) {
			throw new InternalErrorException(e);
		}
	}
	
	private List<?> toEventFlowList(final ConfigList hoconList, final CompleteDataType elementDataType) {
		switch (elementDataType.getDataType()) {
		case BOOL:
			final List<Boolean> booleanList = hoconList.stream().map(elt -> (boolean) elt.unwrapped()).collect(Collectors.toCollection(ArrayList::new));
			DEBUG_LOGGER.trace("Created LIST<BOOL> as {}", booleanList);
			return booleanList;
		case DOUBLE:
			final List<Double> doubleList = hoconList.stream().map(elt -> ((Number) elt.unwrapped()).doubleValue()).collect(Collectors.toCollection(ArrayList::new));
			DEBUG_LOGGER.trace("Created LIST<DOUBLE> as {}", doubleList);
			return doubleList;
		case INT:
			final List<Integer> intList = hoconList.stream().map(elt -> (int) elt.unwrapped()).collect(Collectors.toCollection(ArrayList::new));
			DEBUG_LOGGER.trace("Created LIST<INT> as {}", intList);
			return intList;
		case LONG:
			DEBUG_LOGGER.debug("Unexpected LIST<LIST<LONG>> should not have passed validation");
			assert false;
			return null;
		case LIST:
			DEBUG_LOGGER.trace("Creating LIST<LIST<...>> by descending");
			if (elementDataType.getElementType().getDataType().equals(DataType.LONG)) {
				assert false;
				return null;
			}
			return hoconList.stream().map(elt -> toEventFlowList((ConfigList) elt, elementDataType.getElementType())).collect(Collectors.toCollection(ArrayList::new));
		case STRING:
			final List<String> stringList = hoconList.stream().map(elt -> (String) elt.unwrapped()).collect(Collectors.toCollection(ArrayList::new));
			DEBUG_LOGGER.trace("Created LIST<STRING> as {}", stringList);
			return stringList;
		case TUPLE:
			DEBUG_LOGGER.trace("Creating LIST<TUPLE> by descending");
			return hoconList.stream().map(elt -> toEventFlowTuple(((ConfigObject) elt).toConfig(), elementDataType.getSchema())).collect(Collectors.toCollection(ArrayList::new));			
		default:
			assert false;
			return null;
		}
	}
	
	/**
	 * Returns the transformation expression result value as a HOCON ConfigValue. 
	 *
	 * <p>The result is converted into a data structure consistent with a HOCON configuration object (e.g. lists of tuples
	 * are converted as lists of HOCON sub objects). Primitive types are left unchanged.</p>
	 * 
	 * @param valType	transformation expression result type
	 * @param val 		transformation expression result value
	 * @return	HOCON configuration value
	 * @throws	TCSRuntimeException if a problem occurs
	 */
	ConfigValue toHOCONConfigValue(final CType valType, final Object val) throws TCSRuntimeException {
		assert (valType != null) : 
			MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "valType");
		assert (val != null) : 
			MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "val");
	
		final String rootValuePath = "";
		
		if (val instanceof Tuple) { // value returned by expression is a tuple
			DEBUG_LOGGER.trace("Converting evaluation result tuple {} to HOCON ConfigObject", val);
			// Tuples become maps and lists are converted element by element, since HOCON has no
			// tuple type. Any other value is passed to fromAnyRef unchanged.
			return ConfigValueFactory.fromMap(toHOCONConfigMap((Tuple) val, rootValuePath));
		} else if (val instanceof List) { // value returned by expression is a list (requires specific type for HOCON config object)
			DEBUG_LOGGER.trace("Converting evaluation result list {} to HOCON ConfigList", val);
			// A list value must come with a CListType, because its element type decides how nested
			// tuples and lists are converted.
			return ConfigValueFactory.fromIterable(toHOCONList((List<?>) val, ((CListType) valType).createCompleteDataType().getElementType(), rootValuePath));
		} else { // value returned by expression is a primitive
			DEBUG_LOGGER.trace("Converting evaluation result primitive {} to HOCON primitive ConfigValue", val);
			return ConfigValueFactory.fromAnyRef(val);
		}
	}
	
	// Note this does not strip NULL tuple field values
	
	private Map<String, Object> toHOCONConfigMap(final Tuple eventFlowTuple, final String tuplePath) throws TCSRuntimeException {
		final Field[] tupleFields = eventFlowTuple.getSchema().getFields();

		// LinkedHashMap preserves the field order
		
		final Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < tupleFields.length; i++) {
			final String fieldName = tupleFields[i].getName();
			final String fieldTuplePath = ConfigUtils.appendToPath(tuplePath, new String[] {fieldName});
			
			try {
				if (eventFlowTuple.isNull(i)) {
					// NULL fields stay as null entries, so the resulting object contains HOCON
					// null values rather than omitting the key.
					map.put(fieldName, null);
				} else {
					switch (tupleFields[i].getDataType()) {
					case BOOL:
						final boolean boolVal = eventFlowTuple.getBoolean(i);
						DEBUG_LOGGER.trace("Converting tuple field {} BOOL value {} to HOCON ConfigObject", fieldTuplePath, boolVal);
						map.put(fieldName, boolVal);
						break;
					case DOUBLE:
						final double doubleVal = eventFlowTuple.getDouble(i);
						DEBUG_LOGGER.trace("Converting tuple field {} DOUBLE value {} to HOCON ConfigObject", fieldTuplePath, doubleVal);
						map.put(fieldName, doubleVal);
						break;
					case INT:
						final int intVal = eventFlowTuple.getInt(i);
						DEBUG_LOGGER.trace("Converting tuple field {} INTDOUBLE value {} to HOCON ConfigObject", fieldTuplePath, intVal);
						map.put(fieldName, intVal);
						break;
					case LONG:
						final long longVal = eventFlowTuple.getLong(i);
						DEBUG_LOGGER.trace("Converting tuple field {} LONG value {} to HOCON ConfigObject", fieldTuplePath, longVal);
						map.put(fieldName, longVal);
						break;
					case LIST:
						final List<?> listVal = eventFlowTuple.getList(i);
						DEBUG_LOGGER.trace("Converting tuple field {} LIST value {} to HOCON ConfigObject", fieldTuplePath, listVal);
						map.put(fieldName, toHOCONList(listVal, tupleFields[i].getCompleteDataType().getElementType(), fieldTuplePath));
						break;
					case STRING:
						final String stringVal = eventFlowTuple.getString(i);
						DEBUG_LOGGER.trace("Converting tuple field {} STRING value {} to HOCON ConfigObject", fieldTuplePath, stringVal);
						map.put(fieldName, stringVal);
						break;
					case TUPLE:
						final Tuple tupleVal = eventFlowTuple.getTuple(i);
						DEBUG_LOGGER.trace("Converting tuple field {} TUPLE value to HOCON ConfigObject", fieldTuplePath, tupleVal);
						map.put(fieldName, toHOCONConfigMap(tupleVal, fieldTuplePath));
						break;
					default:
						throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_CONFIG_CONV_UNSUPPORTED_TUPLE_TYPE, fieldTuplePath, tupleFields[i].getDataType()));
					}
				}
			} catch (TupleException e) {
				throw new InternalErrorException(e);
			}
		}
		return map;
	}

	@SuppressWarnings("unchecked")
	private List<Object> toHOCONList(final List<?> eventFlowList, final CompleteDataType elementDataType, final String tuplePath) throws TCSRuntimeException {
		switch (elementDataType.getDataType()) {
		case BOOL:
		case DOUBLE:
		case INT:
		case LONG:
		case STRING:
			// Primitive lists are returned as the same list object, not copied.
			return (List<Object>) eventFlowList;
		// Nested lists and tuples are rebuilt recursively, so maps replace tuples at every depth.
		case LIST: // descend!
			final List<Object> hoconListOfLists = new ArrayList<>();
			for (final List<?> l : (List<List<?>>) eventFlowList) {
				hoconListOfLists.add(toHOCONList(l, elementDataType.getElementType(), tuplePath));
			}
			return hoconListOfLists;
		case TUPLE:	// descend!
			final List<Object> mapList = new ArrayList<>();
			for (final Tuple t : (List<Tuple>) eventFlowList) {
				mapList.add(toHOCONConfigMap(t, tuplePath));
			}
			return mapList;
		default:
			throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_CONFIG_CONV_UNSUPPORTED_TUPLE_TYPE, tuplePath, elementDataType.getDataType()));
		}
	}

	// Throws if the schema type is missing
	
	private void checkSchemaType(final List<com.tibco.ep.dtm.configuration.hocon.schema.Schema.Type> types, final String schemaPath) throws TCSRuntimeException {
		// Only a null type list is rejected. Callers then read element 0 of the list.
		if (types == null) { // programmer error in schema
			throw new TCSRuntimeException(MessageFormat.format(BlockMessageBundle.BLOCK_CONFIG_CONV_MISSING_SCHEMA_TYPE, explorer.getID(), schemaPath));
		}
	}
	
	// Gather all paths from transformation expressions. Note that paths do include any array reference.
	
	private Set<ConfigPath> getAllPaths(final Set<String> transformationExpressions) {
		final Set<ConfigPath> configPaths = new HashSet<>();
		for (final String transformationExpression : transformationExpressions) {
			int idx = 0;
			while ((idx = addPath(transformationExpression, idx, configPaths)) < transformationExpression.length()); // note there can be >= 1 paths per expression
		}
		return configPaths;
	}

	// This is very primitive and assumes quite a few things about the structure of the translated expressions...

	private int addPath(final String transformationExpression, final int start, final Set<ConfigPath> configPaths) {
		final StringBuilder pb = new StringBuilder();
		final int exprLen = transformationExpression.length();

	    int i;
		if ((i = transformationExpression.indexOf(BuiltinTransformFunctions.CONFIG_FUNC_ALIAS, start)) == -1) {
			return exprLen;
		}
		i += BuiltinTransformFunctions.CONFIG_FUNC_ALIAS.length();

		i = skipWhitespace(transformationExpression, i);
		if (i >= exprLen) {
			return i;
		} else if (transformationExpression.charAt(i) != '(') {
			return i;
		}
		i++;

		i = skipWhitespace(transformationExpression, i);
		if (i >= exprLen) {
			return i;
		} else if (transformationExpression.charAt(i) != ')') {
			return i;
		}
		i++;

		i = skipWhitespace(transformationExpression, i);
		if (i >= exprLen) {
			return i;
		} else if (isEndOfExpressionChar(transformationExpression.charAt(i)) || (transformationExpression.charAt(i) == '[') || Character.isLetter(transformationExpression.charAt(i))) { // no '.' follows, so the path is empty
			configPaths.add(new ConfigPath(pb.toString()));
			return i;
		} else if (transformationExpression.charAt(i) != '.') {
			return i;
		}
		i++; // move past '.'

		boolean afterDot = true; // true if we have just processed a '.'
		while (i < exprLen) {
			final char c = transformationExpression.charAt(i);
			if (Character.isWhitespace(c)) { // skip whitespace for good measure (expressions may use SP, TAB and CR/LF to seperate)
				i++;
			} else if (isASExpression(transformationExpression, i, afterDot)) { // an AS sub expression after whitespace, not directly after a '.', ends the path
				configPaths.add(new ConfigPath(pb.toString()));
				return i;
			}
			else if (isEndOfExpressionChar(c)) {
				configPaths.add(new ConfigPath(pb.toString()));
				return i;
			} else {
				if ((c == '.')) {
					afterDot = true;
				} else {
					afterDot = false;
				}
				pb.append(c);
				i++;
			}
		}
		configPaths.add(new ConfigPath(pb.toString()));
		return i;
	}
	
	/**
	 * Returns the string length when only whitespace remains, which callers treat as end of
	 * expression.
	 */
	private int skipWhitespace(final String s, int start) {
		while (start < s.length()) {
			final char c = s.charAt(start);
			if (!Character.isWhitespace(c))	{
				break;
			}
			start++;
		}
		return start;
	}
	
	/**
	 * Operators, parentheses, ';' and ',' end a path. Letters, digits, '.', '[' and ']' stay part
	 * of it.
	 */
	private boolean isEndOfExpressionChar(final char c) {
		return (c == '(')
				|| (c == ')')
				|| (c == '+')
				|| (c == '-')
				|| (c == '*')
				|| (c == '/')
				|| (c == '=')
				|| (c == '&')
				|| (c == '|')
				|| (c == '!')
				|| (c == '%')
				|| (c == '<')
				|| (c == '>')
				|| (c == ';')
				|| (c == ',');
	}
	
	private boolean isASExpression(final String s, final int idx, final boolean afterDot) {
		return (!afterDot)
				&& Character.isWhitespace(s.charAt(idx - 1))
				&& ((idx + 1) < s.length())
				&& ((s.charAt(idx) == 'A') || (s.charAt(idx) == 'a'))
				&& ((s.charAt(idx + 1) == 'S') || (s.charAt(idx + 1) == 's'));
	}
	
	private class ConfigPath {

		final List<String> elements;
		
		/**
		 * subList returns a view, so a sub-path shares storage with its source. The source's
		 * element list must not change after sub-paths are taken.
		 */
		private ConfigPath(final ConfigPath source, final int startIndex, final int endIndex) {
			this.elements = source.elements.subList(startIndex, endIndex);
		}

		// Note this is very prone to errors...
		
		private ConfigPath(String pathStr) {
			pathStr = pathStr.replaceAll("\\s+", ""); // remove all whitespace
			this.elements = new ArrayList<>();
			final StringBuilder sb = new StringBuilder();
			for (int idx = 0; idx < pathStr.length(); idx++) {
				final char c = pathStr.charAt(idx);
				if (c == '.') {
					if (sb.length() > 0) {
						elements.add(sb.toString());
						sb.setLength(0);
					}
				} else if (c == '[') {
					if (sb.length() > 0) {
						elements.add(sb.toString());
						sb.setLength(0);
					}
					sb.append(c); // include '[' in the final element
				} else if (c == ']') { 
					sb.append(c); // ditto ']'
					elements.add(sb.toString());
					sb.setLength(0);
				} else {	// tuple property element or index
					sb.append(c);
				}
			}
			if (sb.length() > 0) {
				elements.add(sb.toString());
			}
		}

		@Override
		public String toString() {
			return this.elements.toString();
		}

		private int size() {
			return this.elements.size();
		}
		
		private String getFirst() {
			return (size() == 0) ? null : this.elements.get(0);
		}
		
		// Returns a config path - of potentially zero elements - of a sub expression
		// of complex paths with the specified property name as the first element
		
		private ConfigPath makeSubExpressionOf(final String matchPropName) {
			if (size() == 0) {
				return null;
			} else {
				if (matchPropName.equals(this.elements.get(0)) && (this.elements.size() > 1)) { // note ConfigPath of one element length denotes an expression *about* the Config entity itself and so should not be considered
					return new ConfigPath(this, 1, size());
				} else {
					return null;
				}
			}
		}
		
		// Returns a config path - of potentially zero elements - of a sub expression
		// of complex paths with an array reference as the first element
		
		private ConfigPath makeSubExpressionOfArrayReference() {
			if (size() == 0) {
				return null;
			} else {
				if (this.elements.get(0).indexOf('[') != -1) {
					return new ConfigPath(this, 1, size());
				} else {
					return null;
				}
			}
		}
	}
}
