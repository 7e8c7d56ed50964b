// Stand-in for the engine's filter operator parameters: one predicate per output port.
package com.streambase.sb.ir.parameters;

import com.streambase.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

public class FilterParamsIr {
    private final List<String> predicates = new ArrayList<>();

    public void setPredicateList(List<String> predicates, Location location) {
        this.predicates.clear();
        this.predicates.addAll(predicates);
    }

    public List<String> getPredicateList() {
        return predicates;
    }
}
