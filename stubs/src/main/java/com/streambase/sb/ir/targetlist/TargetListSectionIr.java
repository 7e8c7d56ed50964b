// Stand-in for the engine's target list section: the input fields selected (with prefix/suffix) and
// the changes made to them.
package com.streambase.sb.ir.targetlist;

import com.streambase.sb.ir.NameProperty;
import com.streambase.sb.ir.Property;
import com.streambase.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;

import java.util.ArrayList;
import java.util.List;

public class TargetListSectionIr {
    private final NameProperty name = new NameProperty();
    private final Property<Selection> selection = new Property<>(Selection.ALL);
    private final Property<String> fieldPrefix = new Property<>();
    private final Property<String> fieldSuffix = new Property<>();
    private final List<TargetFieldChangeIr> fieldChanges = new ArrayList<>();

    public TargetListSectionIr(TargetListIr targetList) {
    }

    public NameProperty name() {
        return name;
    }

    public Property<Selection> selection() {
        return selection;
    }

    public Property<String> fieldPrefix() {
        return fieldPrefix;
    }

    public Property<String> fieldSuffix() {
        return fieldSuffix;
    }

    public void addFieldChange(TargetFieldChangeIr change) {
        fieldChanges.add(change);
    }

    public List<TargetFieldChangeIr> fieldChanges() {
        return fieldChanges;
    }
}
