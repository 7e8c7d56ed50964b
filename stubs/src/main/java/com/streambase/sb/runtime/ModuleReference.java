// Stand-in for the engine's typechecked module reference: the referenced module as a sub-application.
package com.streambase.sb.runtime;

import com.streambase.sb.eventflow.EventFlowApplication;
import com.streambase.sb.ir.ModuleRefIr;

public class ModuleReference {
    private final ModuleRefIr ir;
    private final EventFlowApplication subApp;

    public ModuleReference(ModuleRefIr ir, EventFlowApplication subApp) {
        this.ir = ir;
        this.subApp = subApp;
    }

    public ModuleRefIr getIr() {
        return ir;
    }

    public EventFlowApplication getSubApp() {
        return subApp;
    }
}
