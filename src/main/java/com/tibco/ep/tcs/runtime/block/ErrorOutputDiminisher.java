/*
 * Turns an enriched error tuple, such as one built by ErrorInputEnricher, back into the standard
 * StreamBase error schema. typecheck accepts only an input whose schema passes
 * ErrorInputEnricher.isEnrichedErrorTupleSchema. processTuple serializes the whole enriched tuple
 * to JSON in originalTuple, so an ErrorInputEnricher receiving it can load that JSON straight back
 * into one of its enriched schemas and pass it through unchanged.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.Schema;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleJSONUtil;
import com.streambase.sb.operator.Operator;
import com.streambase.sb.operator.Parameterizable;
import com.streambase.sb.operator.TypecheckException;

import java.util.EnumSet;

public class ErrorOutputDiminisher extends Operator implements Parameterizable {

    public static final long serialVersionUID = 1559668123027L;
    private final String displayName = "Error Output Diminisher Adapter";
    private final int inputPorts = 1;

    // ////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    // ////////////////////////////////////////////////////////////////////////////////////

    // error tuple fields
    private static final String ACTION_FIELD = "action"; // string
    private static final String DESCRIPTION_FIELD = "description"; // string
    private static final String INPUT_PORT_FIELD = "inputPort"; // int
    private static final String NODE_NAME_FIELD = "nodeName"; // string
    private static final String OPERATOR_NAME_FIELD = "operatorName"; // string
    private static final String ORIGINAL_TUPLE_FIELD = "originalTuple"; // string
    private static final String TIME_FIELD = "time"; // timestamp
    private static final String TYPE_FIELD = "type"; // string
    private static final String WHEN_FIELD = "when"; // timestamp

    // ////////////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////////////////////

    public ErrorOutputDiminisher() {
        setPortHints(inputPorts, 1);
        setDisplayName(displayName);
        setShortDisplayName(getClass().getSimpleName());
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

        // A null input schema, or one without the ten enriched fields in order, fails typecheck;
        // output port 0 always carries the standard error schema.
        if ((getInputSchema(0) != null) && ErrorInputEnricher.isEnrichedErrorTupleSchema(getInputSchema(0)))
            setOutputSchema(0, Schema.getErrorSchema());
        else
            throw new TypecheckException(BlockMessageBundle.ERROR_DIMINISHER_INVALID_INPUT_SCHEMA);
    }

    /**
     * Process tuples arriving on the input port
     */
    @Override
    public void processTuple(final int inputPort, final Tuple inputErrorTuple)
            throws StreamBaseException {

        Tuple out = Schema.getErrorSchema().createTuple();
        // The JSON is written with the PREFER_MAP option, and it becomes originalTuple only when
        // non-null; otherwise that field stays null.
        String originalTuple = TupleJSONUtil.toJSONString(inputErrorTuple, EnumSet.of(TupleJSONUtil.Options.PREFER_MAP));
        if (originalTuple != null)
            out.setString(ORIGINAL_TUPLE_FIELD, originalTuple);
        // The remaining error fields get fixed literal values, with action set to ignore. Enriched
        // fields such as errorMessage and flowUniqueID survive only inside the JSON in
        // originalTuple.
        out.setString(OPERATOR_NAME_FIELD, "dontcare");
        out.setInt(INPUT_PORT_FIELD, 0);
        out.setString(TYPE_FIELD, "dontcare");
        out.setString(ACTION_FIELD, "ignore");
        out.setString(DESCRIPTION_FIELD, "dontcare");
        out.setString(NODE_NAME_FIELD, "dontcare");
        // time comes from the enriched when field, which ErrorInputEnricher filled from the
        // original error's time, so the timestamp carries across the round trip.
        out.setTimestamp(TIME_FIELD, inputErrorTuple.getTimestamp(WHEN_FIELD));
        sendOutput(0, out);
    }
}
