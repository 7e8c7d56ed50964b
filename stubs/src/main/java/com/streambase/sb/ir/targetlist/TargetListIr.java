// Stand-in for the engine's map target list: field sections, then additional expressions.
package com.streambase.sb.ir.targetlist;

import java.util.ArrayList;
import java.util.List;

public class TargetListIr {
    private final List<TargetListSectionIr> sections = new ArrayList<>();
    private final List<TargetFieldChangeIr> additionalExpressions = new ArrayList<>();

    public void addFieldSection(TargetListSectionIr section) {
        sections.add(section);
    }

    public List<TargetListSectionIr> getFieldSections() {
        return sections;
    }

    public List<TargetFieldChangeIr> additionalExpressions() {
        return additionalExpressions;
    }
}
