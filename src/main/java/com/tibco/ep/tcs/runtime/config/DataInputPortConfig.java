/*
 * Configuration of a data input port, which adds a tuple schema to the shared name, number,
 * required and description settings. When the port is read from HOCON, a TupleSchemaFactory builds
 * the schema and records any issues in a FlowValidationProblemList. fillMap turns the schema back
 * into a HOCON object. The setter overrides only narrow return types for chaining.
 */
package com.tibco.ep.tcs.runtime.config;

import com.streambase.sb.Schema;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;
import com.typesafe.config.Config;

import java.text.MessageFormat;
import java.util.Map;

public final class DataInputPortConfig
extends
DataInputOutputPortConfig
{
    private static final String TUPLE_SCHEMA_PROP        = "tupleSchema";
    
    private Schema              tupleSchema;

    public DataInputPortConfig()
    {
        super();
    }

    /**
     * The schema is built after super(config) has read the shared keys; the asserts are checked
     * only when assertions are enabled, and without them a null factory fails with
     * NullPointerException at createSchema.
     */
    public DataInputPortConfig(Config config, TupleSchemaFactory tupleSchemaFactory, FlowValidationProblemList problems)
    {
        super(config);
        assert (tupleSchemaFactory != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"tupleSchemaFactory");
        assert (problems != null) : MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE,"problems");
        tupleSchema = tupleSchemaFactory.createSchema(config, TUPLE_SCHEMA_PROP, problems);
    }

    public Schema getTupleSchema()
    {
        return tupleSchema;
    }

    public DataInputPortConfig setTupleSchema(Schema tupleSchema)
    {
        this.tupleSchema = tupleSchema;
        return this;
    }
    
    @Override
    public DataInputPortConfig setName(String name)
    {
        super.setName(name);
        return this;
    }

    @Override
    public DataInputPortConfig setPortNumber(int portNumber)
    {
        super.setPortNumber(portNumber);
        return this;
    }

    @Override
    public DataInputPortConfig setRequired(boolean required)
    {
        super.setRequired(required);
        return this;
    }

    @Override
    public DataInputPortConfig setDescription(String description)
    {
        super.setDescription(description);
        return this;
    }

    @Override
    protected void fillMap(Map<String, Object> props)
    {
        super.fillMap(props);
        // The Schema is written as the root ConfigObject from TupleSchemaFactory.toHOCON rather
        // than as a Schema object; a null schema writes no key.
        if(tupleSchema != null)
        {
            props.put(TUPLE_SCHEMA_PROP,TupleSchemaFactory.toHOCON(tupleSchema).root());
        }
    }
}
