// Stand-in for the engine's map operator parameters: its target list.
package com.streambase.sb.ir.parameters;

import com.streambase.sb.ir.targetlist.TargetListIr;

public class MapParamsIr {
    private final TargetListIr targetList = new TargetListIr();

    public TargetListIr getTargetList() {
        return targetList;
    }
}
