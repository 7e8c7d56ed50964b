/*
 * Converts block metadata between provider objects (IBlockMetaData), HOCON Config and config
 * objects, dispatching among ten concrete kinds. The Config factory picks the kind from the
 * metaDataType string and reads that kind's nested object. The interface factory picks it with
 * instanceof, and the static toHOCON does the reverse by wrapping the subclass's fillMap output
 * under the kind's key next to metaDataType. The validating factory first checks a Config against
 * a classpath schema, records every problem, and builds the object only when no error was found.
 * At this level only the configuration schema string is held.
 */
package com.tibco.ep.tcs.runtime.config;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationProblem;
import com.tibco.ep.dtm.configuration.hocon.schema.ValidationResult;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigValueFactory;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a block meta data configuration object that can be merged with an
 * HOCON configuration or is the result of generating an HOCON configuration from a CDD.
 *
 */
public abstract class BlockMetaDataConfig extends BaseConfig
{
    private static final String CALL_FLOW_PROP = "callFlow";
    /**
     * Package visible, unlike the other keys, so other classes in this package can refer to the
     * same key.
     */
    static final String CONFIGURATION_SCHEMA_PROP = "configurationSchema";
    private static final String DATA_INPUT_PROP = "dataInput";
    private static final String DATA_OUTPUT_PROP = "dataOutput";
    private static final String DEPENDENT_PROP = "dependent";
    private static final String ERROR_INPUT_PROP = "errorInput";
    private static final String ERROR_OUTPUT_PROP = "errorOutput";
    private static final String IDENTIFICATION_PROP = "identification";
    private static final String MODULE_PROP = "module";
    /**
     * Built once, when the class is initialized, by the static block below.
     */
    private static final SchemaReference META_DATA_SCHEMA_REFERENCE;
    private static final String META_DATA_TYPE_PROP = "metaDataType";
    private static final String OPERATOR_PROP = "operator";
    private static final String SCHEMA = "classpath:/com/tibco/ep/tcs/runtime/config/IdentifiedBlockMetaData.schema";
    private static final String STREAM_INPUT_PROP = "streamInput";
    private static final String STREAM_OUTPUT_PROP = "streamOutput";

    /**
     * The SchemaReference constructor can throw the checked ValidationException, which a static
     * initializer may not propagate. It is rethrown as InternalErrorException, so a bad schema
     * fails class initialization and the class is unusable from then on.
     */
    static
    {
        try
        {
            META_DATA_SCHEMA_REFERENCE = new SchemaReference(SCHEMA);
        }
        catch(ValidationException e)
        {
            // convert any exception constructing our schema, to an internal error
            throw new InternalErrorException(e);
        }
    }

    // members
    private String configurationSchema;

    /**
     * Default constructor.
     */
    public BlockMetaDataConfig()
    {
        // an abstract class and can't be constructed directly
    }

    /**
     * Initialize the <code>BlockMetaDataConfig</code> object with values from the
     * given <code>IBlockMetaDataWithSchema</code> object.
     * 
     * @param source the <code>IBlockMetaDataWithSchema</code> object used to get the values
     *               used to initialize our object.
     */
    public BlockMetaDataConfig(IBlockMetaDataWithSchema source)
    {
        assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source");

        // The only field kept at this level; each subclass constructor reads its own fields.
        configurationSchema = source.getConfigurationSchema();
    }

    /**
     * Initialize the <code>BlockMetaDataConfig</code> object with the contents of
     * the given <code>Config</code>.
     * 
     * @param config the <code>Config</code> whose value are used to initialize our object.
     */
    public BlockMetaDataConfig(Config config)
    {
        assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");

        configurationSchema = ConfigUtils.getString(config, CONFIGURATION_SCHEMA_PROP);
    }

    public String getConfigurationSchema()
    {
        return configurationSchema;
    }

    public BlockMetaDataConfig setConfigurationSchema(String configurationSchema)
    {
        this.configurationSchema = configurationSchema;
        return this;
    }

    /**
     * Validating factory: returns null if the schema check reports any error. Warnings are
     * recorded in problems but do not stop the object from being built.
     */
    public static BlockMetaDataConfig makeBlockMetaDataConfig(Config config, String resourceName,
        FlowValidationProblemList problems, Validator validator)
    {
        assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");
        assert resourceName != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "resourceName");
        assert problems != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "problems");
        assert validator != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "validator");

        // The ID is read before validation through getIDFromConfig, which returns null instead of
        // throwing on a missing or unreadable identification. This lets problems be labelled even
        // for malformed input.
        String blockID = getIDFromConfig(config);

        ValidationResult res = validator.validate(config, META_DATA_SCHEMA_REFERENCE);
        // Each schema problem becomes a BlockInvalidMetaData problem on a Block entity. Any
        // severity other than Error is recorded as Warning. The entity is named by the block ID,
        // or by resourceName when no ID was found. For example, input with no identification and
        // one schema error adds one Error entry named after resourceName, and the method returns
        // null.
        res.stream().forEach(p -> problems.add(new FlowValidationProblem(
            p.getSeverityLevel() == ValidationProblem.SeverityLevel.Error
                ? FlowValidationProblem.SeverityLevel.Error
                : FlowValidationProblem.SeverityLevel.Warning,
            FlowValidationProblem.ProblemType.BlockInvalidMetaData, FlowValidationProblem.EntityType.Block,
            blockID == null ? resourceName : blockID,
            p.getOrigin().toString(),
            p.getDescription())));

        // Generate a BlockMetaDataConfig if there are no errors. This means we may generate
        // a BlockMetaDataConfig for a meta data block resource that validates with a warning
        // levels (e.g. it contains properties that aren't part of a meta data block config)
        if (res.getErrorCount() > 0)
            return null;

        // Delegates to the unvalidated factory. The schema check that passed above is what is
        // expected to guarantee that metaDataType and its nested object are present.
        return makeBlockMetaDataConfig(config);
    }

    /**
     * Reads metaDataType and builds the matching subclass from the nested object under that kind's
     * key. With Typesafe Config, getString throws if metaDataType is missing, and getConfig throws
     * if the nested key is missing or not an object. For example, metaDataType equal to
     * OPERATOR_TYPE with an "operator" object yields an OperatorBlockMetaDataConfig built from
     * that object.
     */
    public static BlockMetaDataConfig makeBlockMetaDataConfig(Config config)
    {
        assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");

        String metaDataType = config.getString(META_DATA_TYPE_PROP);
        if (CallFlowBlockMetaDataConfig.CALL_FLOW_TYPE.equals(metaDataType))
            return new CallFlowBlockMetaDataConfig(config.getConfig(CALL_FLOW_PROP));
        else if (DataInputBlockMetaDataConfig.DATA_INPUT_TYPE.equals(metaDataType))
            return new DataInputBlockMetaDataConfig(config.getConfig(DATA_INPUT_PROP));
        else if (DataOutputBlockMetaDataConfig.DATA_OUTPUT_TYPE.equals(metaDataType))
            return new DataOutputBlockMetaDataConfig(config.getConfig(DATA_OUTPUT_PROP));
        else if (DependentBlockMetaDataConfig.DEPENDENT_TYPE.equals(metaDataType))
            return new DependentBlockMetaDataConfig(config.getConfig(DEPENDENT_PROP));
        else if (ErrorInputBlockMetaDataConfig.ERROR_INPUT_TYPE.equals(metaDataType))
            return new ErrorInputBlockMetaDataConfig(config.getConfig(ERROR_INPUT_PROP));
        else if (ErrorOutputBlockMetaDataConfig.ERROR_OUTPUT_TYPE.equals(metaDataType))
            return new ErrorOutputBlockMetaDataConfig(config.getConfig(ERROR_OUTPUT_PROP));
        else if (ModuleBlockMetaDataConfig.MODULE_TYPE.equals(metaDataType))
            return new ModuleBlockMetaDataConfig(config.getConfig(MODULE_PROP));
        else if (OperatorBlockMetaDataConfig.OPERATOR_TYPE.equals(metaDataType))
            return new OperatorBlockMetaDataConfig(config.getConfig(OPERATOR_PROP));
        else if (StreamInputBlockMetaDataConfig.STREAM_INPUT_TYPE.equals(metaDataType))
            return new StreamInputBlockMetaDataConfig(config.getConfig(STREAM_INPUT_PROP));
        else if (StreamOutputBlockMetaDataConfig.STREAM_OUTPUT_TYPE.equals(metaDataType))
            return new StreamOutputBlockMetaDataConfig(config.getConfig(STREAM_OUTPUT_PROP));

        // For an unknown type, the assertion fails when assertions are enabled. Otherwise null is
        // returned, so callers must cope with null.
        assert false : "invalid block metadata type \"" + metaDataType + "\"";
        return null;
    }

    /**
     * Dispatches on the interface the source implements. The tests run in a fixed order, so a
     * source implementing several of these interfaces gets the first match.
     */
    public static BlockMetaDataConfig makeBlockMetaDataConfig(IBlockMetaData source)
    {
        assert source != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "source");

        if (source instanceof ICallFlowBlockMetaData)
            return new CallFlowBlockMetaDataConfig((ICallFlowBlockMetaData)source);
        else if (source instanceof IDataInputBlockMetaData)
            return new DataInputBlockMetaDataConfig((IDataInputBlockMetaData)source);
        else if (source instanceof IDataOutputBlockMetaData)
            return new DataOutputBlockMetaDataConfig((IDataOutputBlockMetaData)source);
        else if (source instanceof IDependentBlockMetaData)
            return new DependentBlockMetaDataConfig((IDependentBlockMetaData)source);
        else if (source instanceof IErrorInputBlockMetaData)
            return new ErrorInputBlockMetaDataConfig((IErrorInputBlockMetaData)source);
        else if (source instanceof IErrorOutputBlockMetaData)
            return new ErrorOutputBlockMetaDataConfig((IErrorOutputBlockMetaData)source);
        else if (source instanceof IModuleBlockMetaData)
            return new ModuleBlockMetaDataConfig((IModuleBlockMetaData)source);
        else if (source instanceof IOperatorBlockMetaData)
            return new OperatorBlockMetaDataConfig((IOperatorBlockMetaData)source);
        else if (source instanceof IStreamInputBlockMetaData)
            return new StreamInputBlockMetaDataConfig((IStreamInputBlockMetaData)source);
        else if (source instanceof IStreamOutputBlockMetaData)
            return new StreamOutputBlockMetaDataConfig((IStreamOutputBlockMetaData)source);

        // Reached only when none of the ten interfaces matched. As above, it returns null when
        // assertions are off.
        assert false : "invalid block metadata type \"" + source.getClass().getName() + "\"";
        return null;
    }

    /**
     * The inverse of makeBlockMetaDataConfig(Config): the result carries metaDataType plus the
     * subclass's fields nested under that kind's key, which is exactly what the Config factory
     * reads back. It differs from the inherited instance toHOCON, which writes the fields flat
     * with no type tag.
     */
    public static Config toHOCON(BlockMetaDataConfig blockMetaDataConfig)
    {
        assert blockMetaDataConfig != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "blockMetaDataConfig");

        String metaDataType;
        String blockPropName;
        // The instanceof order matters only if one handled class extends another, in which case
        // the first test that matches wins.
        if (blockMetaDataConfig instanceof CallFlowBlockMetaDataConfig)
        {
            metaDataType = CallFlowBlockMetaDataConfig.CALL_FLOW_TYPE;
            blockPropName = CALL_FLOW_PROP;
        }
        else if (blockMetaDataConfig instanceof DataInputBlockMetaDataConfig)
        {
            metaDataType = DataInputBlockMetaDataConfig.DATA_INPUT_TYPE;
            blockPropName = DATA_INPUT_PROP;
        }
        else if (blockMetaDataConfig instanceof DataOutputBlockMetaDataConfig)
        {
            metaDataType = DataOutputBlockMetaDataConfig.DATA_OUTPUT_TYPE;
            blockPropName = DATA_OUTPUT_PROP;
        }
        else if (blockMetaDataConfig instanceof DependentBlockMetaDataConfig)
        {
            metaDataType = DependentBlockMetaDataConfig.DEPENDENT_TYPE;
            blockPropName = DEPENDENT_PROP;
        }
        else if (blockMetaDataConfig instanceof ErrorInputBlockMetaDataConfig)
        {
            metaDataType = ErrorInputBlockMetaDataConfig.ERROR_INPUT_TYPE;
            blockPropName = ERROR_INPUT_PROP;
        }
        else if (blockMetaDataConfig instanceof ErrorOutputBlockMetaDataConfig)
        {
            metaDataType = ErrorOutputBlockMetaDataConfig.ERROR_OUTPUT_TYPE;
            blockPropName = ERROR_OUTPUT_PROP;
        }
        else if (blockMetaDataConfig instanceof ModuleBlockMetaDataConfig)
        {
            metaDataType = ModuleBlockMetaDataConfig.MODULE_TYPE;
            blockPropName = MODULE_PROP;
        }
        else if (blockMetaDataConfig instanceof OperatorBlockMetaDataConfig)
        {
            metaDataType = OperatorBlockMetaDataConfig.OPERATOR_TYPE;
            blockPropName = OPERATOR_PROP;
        }
        else if (blockMetaDataConfig instanceof StreamInputBlockMetaDataConfig)
        {
            metaDataType = StreamInputBlockMetaDataConfig.STREAM_INPUT_TYPE;
            blockPropName = STREAM_INPUT_PROP;
        }
        else if (blockMetaDataConfig instanceof StreamOutputBlockMetaDataConfig)
        {
            metaDataType = StreamOutputBlockMetaDataConfig.STREAM_OUTPUT_TYPE;
            blockPropName = STREAM_OUTPUT_PROP;
        }
        else
        {
            assert false : "invalid block metadata type \"" + blockMetaDataConfig.getClass().getName() + "\"";
            return null;
        }

        // fillMap is overridable, so the concrete subclass's override decides which fields land in
        // blockProps.
        Map<String, Object> blockProps = new HashMap<>();
        blockMetaDataConfig.fillMap(blockProps);

        Map<String, Object> props = new HashMap<>();
        props.put(META_DATA_TYPE_PROP, metaDataType);
        // For a DataInputBlockMetaDataConfig the result is metaDataType set to DATA_INPUT_TYPE's
        // value and dataInput set to the object holding the fields from fillMap.
        props.put(blockPropName, blockProps);

        return ConfigValueFactory.fromMap(props).toConfig();
    }

    @Override
    protected void fillMap(Map<String, Object> props)
    {
        // A null schema is omitted, so the key is absent rather than written as null.
        if (configurationSchema != null)
            props.put(CONFIGURATION_SCHEMA_PROP, configurationSchema);
    }

    /**
     * Returns the block ID found under the identification object. It returns null when that object
     * is absent or reading it throws ConfigException; otherwise it defers to IdentificationConfig
     * to extract the ID.
     */
    public static String getIDFromConfig(Config config)
    {
        assert config != null : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "config");

        Config identification;
        try
        {
            identification = ConfigUtils.getConfig(config, IDENTIFICATION_PROP);
            // A null from ConfigUtils is treated like a missing identification, with no ID
            // reported.
            if (identification == null)
                return null;
        }
        catch(ConfigException e)
        {
            return null;
        }

        return IdentificationConfig.getIDFromConfig(identification);
    }
}
