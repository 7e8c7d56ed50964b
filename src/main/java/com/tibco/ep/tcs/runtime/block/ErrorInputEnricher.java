/*
 * Routes each incoming StreamBase error tuple to one of several output ports. It rebuilds the
 * tuple into an enriched error tuple whose originalTuple field is typed when its JSON text fits
 * one of the configured match schemas. typecheck parses the matchSchemas strings and creates one
 * output port per match schema, plus a final port whose originalTuple stays a string. processTuple
 * tries the enriched output schemas themselves first, then each match schema, and falls back to
 * that last port. initializeErrorTuple copies the common error fields and uses the IRManager
 * registered for flowID to find which flow element owns the failing operator; typecheck must run
 * before processTuple, since both loops read the arrays it fills.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleJSONUtil;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.Parameterizable;
import com.streambase.sb.operator.TypecheckException;
import com.streambase.sb.util.Path;

import java.text.MessageFormat;
import java.util.List;

public class ErrorInputEnricher extends Operator implements Parameterizable {

    public static final long serialVersionUID = 1559668123027L;
    private final String displayName = "Error Input Enrichment Adapter";
    private final int inputPorts = 1;

    // ////////////////////////////////////////////////////////////////////////////////////
    // INSTANCE VARIABLES
    // ////////////////////////////////////////////////////////////////////////////////////

    // Will be set/validated in the typecheck (during construction)
    private Schema[] matchSchemas;
    /**
     * Indexed by output port: entry i for i < matchSchemas.length has originalTuple typed as
     * matchSchemas[i], and the last entry has originalTuple as a string; for example, two match
     * schemas give three ports, with 0 and 1 typed and 2 string.
     */
    private Schema[] outputSchemas;
    /**
     * Raw schema strings from the matchSchemas property; they are parsed only in typecheck, so a
     * bad string surfaces there as a TypecheckException.
     */
    private String[] schemaStrs;
    private String flowID;
    /**
     * Looked up by flowID in typecheck; it may be null, and initializeErrorTuple then skips the
     * owner lookup.
     */
    private IRManager irMgr;

    // ////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // ////////////////////////////////////////////////////////////////////////////////////

    // error tuple fields
    private static final String DESCRIPTION_FIELD = "description"; // string
    private static final String ENGINE_NAME_FIELD = "engineName"; // string
    private static final String ERROR_MESSAGE_FIELD = "errorMessage"; // string
    private static final String FLOW_UNIQUE_ID_FIELD = "flowUniqueID"; // string
    private static final String INPUT_PORT_FIELD = "inputPort"; // int
    private static final String INPUT_PORT_NAME_FIELD = "inputPortName"; // string
    private static final String NODE_NAME_FIELD = "nodeName"; // string
    private static final String OPERATOR_NAME_FIELD = "operatorName"; // string
    private static final String ORIGINAL_TUPLE_FIELD = "originalTuple"; // tuple or string
    private static final String ORIGINATING_ELEMENT_DESC_FIELD = "originatingElementDescription"; // string
    private static final String ORIGINATING_ELEMENT_ID_FIELD = "originatingElementID"; // string
    private static final String ORIGINATING_ELEMENT_LABEL_FIELD = "originatingElementLabel"; // string
    private static final String TIME_FIELD = "time"; // timestamp
    private static final String WHEN_FIELD = "when"; // timestamp

    /**
     * Determines whether the schema has the same fields and field types as those of a schema for the enriched error tuple
     * @param schema schema to be tested
     * @return <code>true</code> iff <code>schema</code> has the same fields and field types as those of a schema for the enriched error tuple
     */
    static boolean isEnrichedErrorTupleSchema(Schema schema) {
        Schema.Field[] fields = schema.getFields();
        // Matching is by position: the first ten fields must have exactly these names and types in
        // this order, and any fields after the tenth are ignored. originalTuple may be tuple or
        // string, so both schemas built below pass.
        return fields.length >= 10 &&
            fields[0].getName().equals(ENGINE_NAME_FIELD) &&
            fields[0].getDataType().equals(DataType.STRING) &&
            fields[1].getName().equals(ERROR_MESSAGE_FIELD) &&
            fields[1].getDataType().equals(DataType.STRING) &&
            fields[2].getName().equals(FLOW_UNIQUE_ID_FIELD) &&
            fields[2].getDataType().equals(DataType.STRING) &&
            fields[3].getName().equals(INPUT_PORT_NAME_FIELD) &&
            fields[3].getDataType().equals(DataType.STRING) &&
            fields[4].getName().equals(NODE_NAME_FIELD) &&
            fields[4].getDataType().equals(DataType.STRING) &&
            fields[5].getName().equals(ORIGINAL_TUPLE_FIELD) &&
            (fields[5].getDataType().equals(DataType.TUPLE) || fields[5].getDataType().equals(DataType.STRING)) &&
            fields[6].getName().equals(ORIGINATING_ELEMENT_DESC_FIELD) &&
            fields[6].getDataType().equals(DataType.STRING) &&
            fields[7].getName().equals(ORIGINATING_ELEMENT_ID_FIELD) &&
            fields[7].getDataType().equals(DataType.STRING) &&
            fields[8].getName().equals(ORIGINATING_ELEMENT_LABEL_FIELD) &&
            fields[8].getDataType().equals(DataType.STRING) &&
            fields[9].getName().equals(WHEN_FIELD) &&
            fields[9].getDataType().equals(DataType.TIMESTAMP);
    }

    /**
     * Creates the schema for the enriched error tuple
     * @param originalTupleSchema schema of the <code>originalTuple</code> field
     * @return the schema for the enriched error tuple
     */
    static Schema createEnrichedErrorTupleSchema(Schema originalTupleSchema) {
        // Wraps the match schema as a nested tuple field, giving the per-port schemas used for
        // ports 0 to n-1.
        return createEnrichedErrorTupleSchema(
                Schema.createTupleField(ORIGINAL_TUPLE_FIELD, originalTupleSchema));
    }

    /**
     * Creates the schema for the enriched error tuple
     * @return the schema for the enriched error tuple
     */
    static Schema createEnrichedErrorTupleSchema() {
        // String-typed originalTuple variant, used for the final fallback port, where the JSON
        // text is kept as is.
        return createEnrichedErrorTupleSchema(
                Schema.createField(DataType.STRING, ORIGINAL_TUPLE_FIELD));
    }

    private static Schema createEnrichedErrorTupleSchema(Schema.Field originalTupleField) {
        // isEnrichedErrorTupleSchema checks this field order by position, so reordering fields or
        // inserting any before when makes ErrorOutputDiminisher reject the schema in its
        // typecheck.
        return new Schema(null, new Schema.Field[]  {
                Schema.createField(DataType.STRING, ENGINE_NAME_FIELD),
                Schema.createField(DataType.STRING, ERROR_MESSAGE_FIELD),
                Schema.createField(DataType.STRING, FLOW_UNIQUE_ID_FIELD),
                Schema.createField(DataType.STRING, INPUT_PORT_NAME_FIELD),
                Schema.createField(DataType.STRING, NODE_NAME_FIELD),
                originalTupleField,
                Schema.createField(DataType.STRING, ORIGINATING_ELEMENT_DESC_FIELD),
                Schema.createField(DataType.STRING, ORIGINATING_ELEMENT_ID_FIELD),
                Schema.createField(DataType.STRING, ORIGINATING_ELEMENT_LABEL_FIELD),
                Schema.createField(DataType.TIMESTAMP, WHEN_FIELD) });
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////////////////////

    public ErrorInputEnricher() {
        // Declares one input and one output port as hints; the actual output count is set by the
        // setOutputSchema calls in typecheck.
        setPortHints(inputPorts, 1);
        setDisplayName(displayName);
        setShortDisplayName(getClass().getSimpleName());
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // ATTRIBUTE ACCESSORS
    // ////////////////////////////////////////////////////////////////////////////////////

    public void setMatchSchemas(String[] schemaStrs) {
        this.schemaStrs = schemaStrs;
    }

    public String[] getMatchSchemas() {
        return schemaStrs;
    }

    public void setFlowID(String flowID) {
        this.flowID = flowID;
    }

    public String getFlowID() {
        return flowID;
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // STREAMBASE OPERATOR CALLBACKS
    // ////////////////////////////////////////////////////////////////////////////////////

    /**
     * Construct the list of output schemas for this instance of the operator
     */
    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(inputPorts);

        // flowID is required because it selects the IRManager used to add flow element details to
        // each error.
        if (flowID == null)
            throw new TypecheckException(
                    MessageFormat.format(BlockMessageBundle.ERROR_ENRICHER_MISSING_PROP, "flowID"));
        irMgr = IRManager.getRegisteredManager(flowID);

        // With no match schemas there is only the fallback port 0.
        if (schemaStrs == null) {
            outputSchemas = new Schema[1];      // must have at least 1 schema in list
            matchSchemas = new Schema[0];
        } else {
            outputSchemas = new Schema[1 + schemaStrs.length];  // add one for enriched error tuple
            matchSchemas = new Schema[schemaStrs.length];
            for (int i = 0; i < schemaStrs.length; i++) {
                try {
                    // A schema string that fails to parse aborts typecheck with the parser's
                    // message.
                    matchSchemas[i] = new Schema(schemaStrs[i]);
                } catch (StreamBaseException e) {
                    throw new TypecheckException(e.getMessage(), e);
                }
                Schema schema = createEnrichedErrorTupleSchema(matchSchemas[i]);
                setOutputSchema(i, schema);
                outputSchemas[i] = schema;
            }
        }
        Schema fixedErrorSchema = createEnrichedErrorTupleSchema();
        // The fallback port index equals matchSchemas.length, which is the port processTuple uses
        // when nothing matches.
        setOutputSchema(outputSchemas.length - 1, // last output is always .error
                fixedErrorSchema);
        outputSchemas[outputSchemas.length - 1] = fixedErrorSchema;
    }

    /**
     * Returns the output schemas computed by the typecheck
     * @return the output schemas
     */
    Schema[] getOutputSchemasInternal() {
        return outputSchemas;
    }

    /**
     * Process tuples arriving on the input port
     */
    @Override
    public void processTuple(final int inputPort, final Tuple inputErrorTuple)
            throws StreamBaseException {

        // attempt to load the input tuple against each expected schema
        String originalTupleStr = inputErrorTuple.getString(ORIGINAL_TUPLE_FIELD);

        // Tries the enriched schemas themselves first. If the originalTuple JSON already is an
        // enriched error tuple, as ErrorOutputDiminisher produces by serializing one, it is sent
        // unchanged on that port and is not wrapped again. The first schema that loads wins.
        for (int i=0; i < outputSchemas.length; i++) {
            Schema outputSchema = outputSchemas[i];
            Tuple originalTuple = outputSchema.createTuple();
            try {
                TupleJSONUtil.setTupleFromJSON(originalTuple, originalTupleStr);
                sendOutput(i, originalTuple);
                return;
            } catch (StreamBaseException e) {
                // tuple didn't load into that schema
            }
        }

        // Otherwise the first match schema, in list order, that accepts the JSON decides the port,
        // and the input error's fields are enriched around the parsed tuple.
        for (int i=0; i < matchSchemas.length; i++) {
            Schema matchSchema = matchSchemas[i];
            Tuple originalTuple = matchSchema.createTuple();
            try {
                TupleJSONUtil.setTupleFromJSON(originalTuple, originalTupleStr);
                outputTuple(inputErrorTuple, originalTuple, i);
                return;
            } catch (StreamBaseException e) {
                // tuple didn't load into that schema
            }
        }

        // didn't match any of the schemas on the list, so output to the .error port
        outputTuple(inputErrorTuple, matchSchemas.length);
    }

    // ////////////////////////////////////////////////////////////////////////////////////
    // ADAPTER LOGIC
    // ////////////////////////////////////////////////////////////////////////////////////

    private void outputTuple(Tuple inputErrorTuple, 
            Tuple originalTuple, int outputPort) throws StreamBaseException {
        // outputPort is the match index i, which lines up with outputSchemas[i] because typecheck
        // fills both arrays in the same order.
        Tuple out = outputSchemas[outputPort].createTuple();
        initializeErrorTuple(inputErrorTuple, out);
        out.setTuple(ORIGINAL_TUPLE_FIELD, originalTuple);
        sendOutput(outputPort, out);
    }

    private void outputTuple(Tuple inputErrorTuple, int outputPort)
            throws StreamBaseException {
        Tuple out = outputSchemas[outputPort].createTuple();
        initializeErrorTuple(inputErrorTuple, out);
        // The original JSON text is copied unchanged into the string-typed field.
        out.setString(ORIGINAL_TUPLE_FIELD, inputErrorTuple.getString(ORIGINAL_TUPLE_FIELD));
        sendOutput(outputPort, out);
    }

    private void initializeErrorTuple(Tuple inputErrorTuple, Tuple outputErrorTuple)
            throws StreamBaseException {
        // Read from a JVM system property, so it is null when the property is not set.
        outputErrorTuple.setString(ENGINE_NAME_FIELD, System.getProperty("com.kabira.platform.engine.name"));
        // The input's description becomes errorMessage, and its time becomes when.
        outputErrorTuple.setString(ERROR_MESSAGE_FIELD, inputErrorTuple.getString(DESCRIPTION_FIELD));
        outputErrorTuple.setString(NODE_NAME_FIELD, inputErrorTuple.getString(NODE_NAME_FIELD));
        outputErrorTuple.setTimestamp(WHEN_FIELD, inputErrorTuple.getTimestamp(TIME_FIELD));

        // attempt to find the owner information where the error occurred
        IRManager.BoxIROwnerInfo info = null;
        String operatorName = inputErrorTuple.getString(OPERATOR_NAME_FIELD);
        if ((operatorName != null) && (irMgr != null)) {
            // Walks the operator's path components from last to first, so the innermost name that
            // has registered owner information is used before any enclosing name.
            List<String> components = new Path(operatorName).getComponents();
            for (int i=components.size()-1; i >= 0; i--) {
                info = irMgr.getOwnerInfo(components.get(i));
                if (info != null)
                    break;
            }
        }

        // When no owner is found, or operatorName or irMgr is null, flowUniqueID, inputPortName
        // and the three originating-element fields are left unset.
        if (info != null) {
            // found the owner information, so use that
            outputErrorTuple.setString(FLOW_UNIQUE_ID_FIELD, info.getFlowInfo().getFlowID());
            outputErrorTuple.setString(INPUT_PORT_NAME_FIELD,
                    info.getInputPortNameForNumber(inputErrorTuple.getInt(INPUT_PORT_FIELD)) );
            outputErrorTuple.setString(ORIGINATING_ELEMENT_DESC_FIELD,
                    info.getFlowInfo().getFlowElementDescription());
            outputErrorTuple.setString(ORIGINATING_ELEMENT_ID_FIELD, 
                    info.getFlowInfo().getFlowElementID());
            outputErrorTuple.setString(ORIGINATING_ELEMENT_LABEL_FIELD,
                    info.getFlowInfo().getFlowElementLabel());
        }
    }
}
