/*
 * Builds StreamBase tuple Schema objects from HOCON descriptions, and serializes Schema objects
 * back to HOCON or XML. createSchema accepts either an inline schema object or a dotted name,
 * which loadExternalTupleSchema turns into a classpath .conf resource, parses and validates.
 * toEventFlowTupleSchema and toEventFlowElementType then convert the fields, calling createSchema
 * again for nested tuples. Problems go into a caller-supplied list instead of being thrown, and
 * schemas loaded by name are cached per factory instance.
 */
package com.tibco.ep.tcs.runtime.config;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.DOMUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueFactory;
import com.typesafe.config.ConfigValueType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class
TupleSchemaFactory
{
	private static final String DESCRIPTION_PROP = "description"; //$NON-NLS-1$
	private static final String ELEMENT_TYPE_PROP = "elementType"; //$NON-NLS-1$
	private static final String FIELDS_PROP = "fields"; //$NON-NLS-1$
	private static final String HOCON_CONFIG_FILE_TYPE = ".conf"; //$NON-NLS-1$
	private static final String NAME_PROP = "name"; //$NON-NLS-1$
	private static final String SB_TYPE_PROP = "sbType"; //$NON-NLS-1$
	private static final String SCHEMA_PROP = "schema"; //$NON-NLS-1$
	/**
	 * Points the validator at the tupleSchemaType definition in Common.schema; each externally
	 * loaded schema file is checked against it.
	 */
	private static final SchemaReference TUPLE_SCHEMA_REFERENCE;
	private static final String TYPE_NAME_PROP = "typeName"; //$NON-NLS-1$

	/**
	 * SchemaReference's constructor throws a checked ValidationException, which a static
	 * initializer may not propagate, so it is rethrown as InternalErrorException and class
	 * initialization fails.
	 */
	static
	{
		try
		{
			TUPLE_SCHEMA_REFERENCE = new SchemaReference("classpath:/com/tibco/ep/tcs/runtime/config/Common.schema#tupleSchemaType"); //$NON-NLS-1$
		}
		catch (ValidationException e)
		{
			throw new InternalErrorException(e);
		}
	}

	private final ClassLoader classLoader;
	/**
	 * Validates parsed external schema files; inline schemas reach conversion without passing
	 * through it.
	 */
	private final Validator validator;

	// Schemas loaded from external resources, keyed by their fully qualified name.
	private final Map<String, Schema> externalSchemaCache = new HashMap<>();

	/**
	 * Each instance has its own cache, so reusing one factory lets a repeated external name load
	 * only once.
	 */
	public
	TupleSchemaFactory(
        ClassLoader classLoader, Validator validator
        )
	{
		this.classLoader = classLoader;
		this.validator = validator;
	}

    /**
     *
     * @param sourceSchemaParent
     * @param tupleSchemaPath
     * @param problems
     * @return the built schema, or null if the tupleSchemaPath doesn't exist in the sourceSchemaParent or if there had been errors that lead to no valid schema built
     */
	public Schema
    createSchema(
        Config sourceSchemaParent,
        String tupleSchemaPath,
        FlowValidationProblemList problems)
    {
        assert sourceSchemaParent != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "sourceSchema"); //$NON-NLS-1$
        assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems"); //$NON-NLS-1$

        // With no path, the parent Config itself is treated as the schema object and must hold a
        // fields list.
        if(tupleSchemaPath == null || tupleSchemaPath.length() == 0)
        {
            return toEventFlowTupleSchema(sourceSchemaParent, problems);
        }

        // The value at the path is either an inline schema object or a scalar naming an external
        // schema, and the branches below handle each case.
        ConfigValue cv = ConfigUtils.getConfigValue(sourceSchemaParent, tupleSchemaPath);

        //tupleSchemaPath doesn't exist in sourceSchemaParent
        if(cv == null)
        {
            // A missing path is not recorded as a problem; the caller only sees null.
            return null;
        }
        else if(cv.valueType().equals(ConfigValueType.OBJECT))
        {
            // Inline schemas are converted directly, without validation or caching here.
            return toEventFlowTupleSchema(((ConfigObject) cv).toConfig(), problems);
        }
        else
        {
            // Any scalar is turned into its string form and used as the fully qualified name, for
            // example my.pkg.Trades.
            String schemaFQN = cv.unwrapped().toString();

            //Check cache - schema may have been previously loaded as an external resource
            Schema cachedSchema = this.externalSchemaCache.get(schemaFQN);
            // Only schemas that loaded and converted with no new errors reach the cache, so a name
            // that failed is tried again on every call.
            if (cachedSchema != null)
            {
                return cachedSchema;
            }

            // The list may already hold errors from earlier work, so only an increase past this
            // count marks this load as failed.
            int prevErrorCount = problems.getErrorCount();
            Config sourceSchema = loadExternalTupleSchema(schemaFQN, problems);
            // After a failed load, loadExternalTupleSchema records an error and returns null; this
            // check keeps that null away from conversion.
            if(problems.getErrorCount() > prevErrorCount)
            {
                return null;
            }
            Schema schema = toEventFlowTupleSchema(sourceSchema, problems);
            // Nested tuple fields may load further external schemas and add errors; any new error
            // discards the whole result.
            if(problems.getErrorCount() > prevErrorCount)
            {
                return null;
            }
            // Stored under the same string that was looked up, so later references to
            // my.pkg.Trades through this factory return this same Schema instance.
            this.externalSchemaCache.put(schemaFQN, schema);
            return schema;
        }
    }

	/**
	 * A utility method to perform all the steps to find, load, parse, and validate an external tuple schema.
	 *
	 * @param schemaFQN
	 * @param problems
	 * @return the validated configuration, or null if any of the steps failed
	 */
	private Config
    loadExternalTupleSchema(
        String schemaFQN,
        FlowValidationProblemList problems
        )
	{
		// Maps the dotted name to a resource path, e.g. my.pkg.Trades becomes my/pkg/Trades.conf,
		// looked up through the class loader.
		final String resourcePath = schemaFQN.replace('.', '/') + HOCON_CONFIG_FILE_TYPE;
		String humanReadableResourcePath = "classpath:/" + resourcePath; //$NON-NLS-1$
		InputStream is = this.classLoader.getResourceAsStream(resourcePath);

		// A missing resource is reported as an error under the schema name, with no origin, and
		// ends the load.
		if (is == null)
		{
			problems.add(
                new FlowValidationProblem(
                    FlowValidationProblem.SeverityLevel.Error,
                    FlowValidationProblem.ProblemType.TupleSchemaInvalidMetaData,
                    FlowValidationProblem.EntityType.TupleSchema,
                    schemaFQN,
                    null,
				    MessageFormat.format(
				        ConfigMessageBundle.TUPLE_SCHEMA_FACTORY_NO_SUCH_RESOURCE,
				        schemaFQN,
                        humanReadableResourcePath
                        )
                    )
                );
			return null;
		}

		Config config = null;
		// Parse failures, whether I/O or HOCON syntax, become a single error carrying the
		// exception's text, and validation is not attempted.
		try (InputStreamReader isr = new InputStreamReader(is))
		{
			config =
                ConfigUtils.parseReader(
                    isr,
                    ConfigMessageBundle.TUPLE_SCHEMA_FACTORY_EXTERNAL_SCHEMA_SOURCE_FLAVOR,
				    MessageFormat.format(ConfigMessageBundle.TUPLE_SCHEMA_FACTORY_EXTERNAL_SCHEMA_SOURCE_DESC,
                        humanReadableResourcePath
                        )
                    );
		}
		catch (IOException | ConfigException e)
		{
			problems.add(
                new FlowValidationProblem(
                    FlowValidationProblem.SeverityLevel.Error,
				    FlowValidationProblem.ProblemType.TupleSchemaInvalidMetaData,
				    FlowValidationProblem.EntityType.TupleSchema,
				    schemaFQN,
				    null,
				    LoggingHelpers.throwableToString(e,true,null)
                    )
                );
			return null;
		}
		finally
		{
			// The raw stream is closed on every path; an IOException from closing is swallowed so
			// it cannot replace the parse result or error.
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				// Nothing to do
			}
		}

		// Every validation finding is copied into the flow problem list, with non-error levels
		// mapped to Warning and the finding's origin kept as its location.
		ValidationResult res = this.validator.validate(config, TupleSchemaFactory.TUPLE_SCHEMA_REFERENCE);
		res.stream()
			.forEach(
				p -> problems.add(
                    new FlowValidationProblem(
					    p.getSeverityLevel() == ValidationProblem.SeverityLevel.Error ? FlowValidationProblem.SeverityLevel.Error : FlowValidationProblem.SeverityLevel.Warning,
					    FlowValidationProblem.ProblemType.TupleSchemaInvalidMetaData,
					    FlowValidationProblem.EntityType.TupleSchema,
					    schemaFQN,
					    p.getOrigin().toString(),
					    p.getDescription()
                        )
                    )
                );
		// Warnings alone do not stop the load; only errors make the method return null.
		if (res.getErrorCount() > 0)
		{
			return null;
		}

		return config;
	}

	/**
	 * Converts an already-shaped schema object into a Schema, one field per entry of its fields
	 * list, in list order. The assertions only document the expected shape; with assertions off, a
	 * missing fields key throws a ConfigException and a missing name or sbType throws
	 * NullPointerException.
	 */
	private Schema
    toEventFlowTupleSchema(
        Config sourceSchema,
        FlowValidationProblemList problems
        )
	{
		List<Schema.Field> fields;

        assert sourceSchema.hasPath(FIELDS_PROP);
        List<? extends ConfigObject> sourceFields = sourceSchema.getObjectList(FIELDS_PROP);

        fields = new ArrayList<>();
        for(ConfigObject sourceField : sourceFields)
        {
            String fieldName;
            String sbType;
            Schema.Field tupleField;

            assert sourceField.containsKey(NAME_PROP);
            fieldName = (String) sourceField.get(NAME_PROP).unwrapped();
            assert sourceField.containsKey(SB_TYPE_PROP);
            sbType = (String) sourceField.get(SB_TYPE_PROP).unwrapped();
            // The type string is compared with each DataType's getName(), so it must match those
            // names exactly.
            if(sbType.equals(DataType.BLOB.getName()))
            {
                tupleField = Schema.createField(DataType.BLOB, fieldName);
            }
            else if(sbType.equals(DataType.BOOL.getName()))
            {
                tupleField = Schema.createField(DataType.BOOL, fieldName);
            }
            else if(sbType.equals(DataType.CAPTURE.getName()))
            {
                // A capture field takes its capture name from typeName, converted with toString.
                tupleField = new Schema.Field(fieldName, CompleteDataType.forCapture(
                    sourceField.get(TYPE_NAME_PROP).unwrapped().toString()));
            }
            else if(sbType.equals(DataType.DOUBLE.getName()))
            {
                tupleField = Schema.createField(DataType.DOUBLE, fieldName);
            }
            else if(sbType.equals(DataType.INT.getName()))
            {
                tupleField = Schema.createField(DataType.INT, fieldName);
            }
            else if(sbType.equals(DataType.LIST.getName()))
            {
                assert sourceField.containsKey(ELEMENT_TYPE_PROP);
                // A list field's element type comes from its elementType object and is converted
                // recursively by toEventFlowElementType.
                tupleField = Schema.createListField(fieldName,
                    toEventFlowElementType(((ConfigObject) sourceField.get(ELEMENT_TYPE_PROP)).toConfig(), problems));
            }
            else if(sbType.equals(DataType.LONG.getName()))
            {
                tupleField = Schema.createField(DataType.LONG, fieldName);
            }
            else if(sbType.equals(DataType.STRING.getName()))
            {
                tupleField = Schema.createField(DataType.STRING, fieldName);
            }
            else if(sbType.equals(DataType.TIMESTAMP.getName()))
            {
                tupleField = Schema.createField(DataType.TIMESTAMP, fieldName);
            }
            else if(sbType.equals(DataType.TUPLE.getName()))
            {
                assert sourceField.containsKey(SCHEMA_PROP);
                // Passing SCHEMA_PROP lets createSchema handle either an inline object or an
                // external name under the schema key.
                Schema subSchema = createSchema(sourceField.toConfig(), SCHEMA_PROP, problems);
                if(subSchema == null)
                {
                    // A field whose nested schema could not be built is dropped, and conversion
                    // continues with the next field; the failure shows only in the problem list.
                    continue;
                }
                tupleField = Schema.createTupleField(fieldName, subSchema);
            }
            else
            {
                assert false;
                continue;
            }
            // The description is optional and is set only when the key is present.
            if(sourceField.containsKey(DESCRIPTION_PROP))
            {
                tupleField.setDescription((String) sourceField.get(DESCRIPTION_PROP).unwrapped());
            }
            fields.add(tupleField);
        }

        // Fields keep their source order; an empty fields list yields a Schema with no fields.
        return new Schema(null, fields);
    }

	/**
	 * Converts an element-type object, as found under elementType, into a CompleteDataType,
	 * recursing for nested lists and tuples; for example, a list whose elementType is int yields
	 * forList(forSimpleType(INT)).
	 */
	private CompleteDataType
    toEventFlowElementType(
        Config dataType,
        FlowValidationProblemList problems)
	{
        assert dataType.hasPath(SB_TYPE_PROP);
        String type = dataType.getString(SB_TYPE_PROP);

        if(type.equals(DataType.BLOB.getName()))
        {
            return CompleteDataType.forSimpleType(DataType.BLOB);
        }
        else if(type.equals(DataType.BOOL.getName()))
        {
            return CompleteDataType.forSimpleType(DataType.BOOL);
        }
        else if(type.equals(DataType.CAPTURE.getName()))
        {
            return CompleteDataType.forCapture(dataType.getString(TYPE_NAME_PROP));
        }
        else if(type.equals(DataType.DOUBLE.getName()))
        {
            return CompleteDataType.forSimpleType(DataType.DOUBLE);
        }
        else if(type.equals(DataType.INT.getName()))
        {
            return CompleteDataType.forSimpleType(DataType.INT);
        }
        else if(type.equals(DataType.LIST.getName()))
        {
            assert dataType.hasPath(ELEMENT_TYPE_PROP);
            return CompleteDataType.forList(toEventFlowElementType(dataType.getConfig(ELEMENT_TYPE_PROP), problems));
        }
        else if(type.equals(DataType.LONG.getName()))
        {
            return CompleteDataType.forSimpleType(DataType.LONG);
        }
        else if(type.equals(DataType.STRING.getName()))
        {
            return CompleteDataType.forSimpleType(DataType.STRING);
        }
        else if(type.equals(DataType.TIMESTAMP.getName()))
        {
            return CompleteDataType.forSimpleType(DataType.TIMESTAMP);
        }
        else if(type.equals(DataType.TUPLE.getName()))
        {
            assert dataType.hasPath(SCHEMA_PROP);
            // Unlike a tuple field, a tuple element whose schema fails to build is not dropped: it
            // becomes a tuple of the empty schema so the list type still exists, and the error
            // stays in problems.
            Schema subSchema = createSchema(dataType, SCHEMA_PROP, problems);
            return subSchema != null ? CompleteDataType.forTuple(subSchema)
                : CompleteDataType.forTuple(Schema.EMPTY_SCHEMA);
        }
        else
        {
            assert false;
            return null;
        }
    }

	/**
	 * Serializes a given tuple schema to its equivalent HOCON representation
	 *
	 * @param schema
	 *   Should not be null.
	 * @return
	 *   the HOCON representation of the input Schema object
	 */
	public static Config
    toHOCON(
        Schema schema
        )
	{
		assert schema != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "schema"); //$NON-NLS-1$
		return ConfigValueFactory.fromMap(toSchemaMap(schema)).toConfig();
	}


    /**
     * Produces a map with a single fields key, whose value is a list of per-field maps in the
     * Schema's field order.
     */
    private static Map<String, Object>
    toSchemaMap(
        Schema schema
        )
    {
        Map<String, Object> props = new HashMap<>();
        props.put(FIELDS_PROP, Arrays.stream(schema.getFields())
            .map(f -> toFieldMap(f))
            .collect(Collectors.toCollection(ArrayList::new)));
        return props;
    }

	private static Map<String, Object>
    toFieldMap(
        Schema.Field field
        )
	{
        Map<String, Object> props = new HashMap<>();
        props.put(NAME_PROP, field.getName());
        String description = field.getDescription();
        // Null and empty descriptions are both omitted, so an empty description does not survive a
        // round trip.
        if(description != null && description.length() > 0)
        {
            props.put(DESCRIPTION_PROP, description);
        }
        // Type keys are merged into the field map itself, so sbType, typeName, elementType and
        // schema sit beside name, in the shape toEventFlowTupleSchema reads.
        props.putAll(toDataTypeMap(field.getCompleteDataType()));
        return props;
    }

	/**
	 * Writes sbType for every type and adds one extra key for capture, list and tuple; for
	 * example, a list-of-strings type gives sbType set to the list type's name plus an elementType
	 * map whose sbType is the string type's name.
	 */
	private static Map<String, Object>
    toDataTypeMap(
        CompleteDataType dataType
        )
	{
	    Map<String, Object> props = new HashMap<>();
	    props.put(SB_TYPE_PROP, dataType.getDataType().getName());
        if(dataType.getDataType().equals(DataType.CAPTURE))
        {
            props.put(TYPE_NAME_PROP, dataType.getCaptureName());
        }
        else if(dataType.getDataType().equals(DataType.LIST))
        {
            // Lists recurse on their element type, so nested lists produce nested elementType
            // maps.
            props.put(ELEMENT_TYPE_PROP, toDataTypeMap(dataType.getElementType()));
        }
        else if(dataType.getDataType().equals(DataType.TUPLE))
        {
            // Tuples embed the full nested schema inline, even one that was first loaded from an
            // external name.
            props.put(SCHEMA_PROP, toSchemaMap(dataType.getSchema()));
        }
        return props;
    }

	/**
	 * Serializes a given tuple schema to its equivalent XML representation
	 *
	 * @param schema
	 *   Should not be null.
	 * @return
	 *   the XML representation of the input Schema object
	 */
	public static String
    toSchemaXML(
        Schema schema
        )
	{
		assert schema != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "schema"); //$NON-NLS-1$

		try
		{
            // The DOM from Schema.as_xml is written through DOMUtils into memory and returned as a
            // String decoded with the platform default charset.
            try(ByteArrayOutputStream bos = new ByteArrayOutputStream())
            {
                DOMUtils.writeDOM(schema.as_xml().getDocumentElement(), bos);
                return new String(bos.toByteArray());
            }
        }
		catch (IOException e)
		{
			// A failure while writing to memory is raised unchecked as an InternalErrorException.
			throw new InternalErrorException(e.getMessage(), e);
		}
	}
}
