/*
 * Holds the identity of one flow element: a flow id, an element id, and an optional description
 * and label. It converts these into a tuple of a fixed four-string schema so they can travel as
 * event data. The schema is a single shared constant exposed through getEventFlowSchema, and
 * toTuple fills its fields by name.
 */
package com.tibco.ep.tcs.runtime.block;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.Tuple;
import com.streambase.sb.TupleException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.tcs.runtime.RuntimeMessageBundle;

import java.text.MessageFormat;

public class FlowElementInfo {

    private static final String FLOW_ELEMENT_ID_PROP_NAME = "flowElementID";
    private static final String FLOW_ELEMENT_DESC_PROP_NAME = "flowElementDescription";
    private static final String FLOW_ELEMENT_LABEL_PROP_NAME = "flowElementLabel";
    private static final String FLOW_ID_PROP_NAME = "flowID";
    /**
     * Four string fields in the order flow id, element id, description, label; the schema has no
     * name.
     */
    private static final Schema EVENT_FLOW_SCHEMA = new Schema(null, new Schema.Field[] {
        Schema.createField(DataType.STRING, FLOW_ID_PROP_NAME),
        Schema.createField(DataType.STRING, FLOW_ELEMENT_ID_PROP_NAME),
        Schema.createField(DataType.STRING, FLOW_ELEMENT_DESC_PROP_NAME),
        Schema.createField(DataType.STRING, FLOW_ELEMENT_LABEL_PROP_NAME)
    });

    static Schema getEventFlowSchema() {
        return EVENT_FLOW_SCHEMA;
    }

    private final String flowID;
    private final String flowElementID;
    private final String flowElementDesc;
    private final String flowElementLabel;

    /**
     * Only the two ids are checked for null, and only when assertions are enabled; description and
     * label may be null.
     */
    public FlowElementInfo(String flowID, String flowElementID, String flowElementDesc, String flowElementLabel) {
        assert flowID != null: MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowID");
        assert flowElementID != null: MessageFormat.format(RuntimeMessageBundle.TCS_NULL_VALUE, "flowElementID");
        this.flowID = flowID;
        this.flowElementID = flowElementID;
        this.flowElementDesc = flowElementDesc;
        this.flowElementLabel = flowElementLabel;
    }

    public String getFlowID() {
        return flowID;
    }

    public String getFlowElementID() {
        return flowElementID;
    }

    public String getFlowElementDescription() {
        return flowElementDesc;
    }

    public String getFlowElementLabel() {
        return flowElementLabel;
    }

    /**
     * Creates a fresh tuple on each call. Fields are set through the same name constants the
     * schema was built from, so a TupleException is treated as an internal error rather than a
     * caller mistake.
     */
    Tuple toTuple() {
        final Tuple tuple = EVENT_FLOW_SCHEMA.createTuple();
        try {
            tuple.setString(FLOW_ID_PROP_NAME, flowID);
            tuple.setString(FLOW_ELEMENT_ID_PROP_NAME, flowElementID);
            tuple.setString(FLOW_ELEMENT_DESC_PROP_NAME, flowElementDesc);
            tuple.setString(FLOW_ELEMENT_LABEL_PROP_NAME, flowElementLabel);
        } catch (TupleException e) {
            throw new InternalErrorException(e);
        }
        return tuple;
    }
}
