// Stand-in for the engine's target list field change: an action on a field path with an expression.
package com.streambase.sb.ir.targetlist;

import com.streambase.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.streambase.sb.util.LocatedString;

public class TargetFieldChangeIr {
    private final Action action;
    private final String fieldPath;
    private final String expression;

    public TargetFieldChangeIr(Action action, LocatedString fieldPath, LocatedString expression) {
        this.action = action;
        this.fieldPath = fieldPath.getString();
        this.expression = expression.getString();
    }

    public Action getAction() {
        return action;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public String getExpression() {
        return expression;
    }
}
