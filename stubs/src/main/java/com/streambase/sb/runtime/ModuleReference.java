// Stand-in for the engine's typechecked module reference: the referenced module as a sub-application.
package com.streambase.sb.runtime;

import com.streambase.sb.eventflow.EventFlowApplication;

public class ModuleReference {
    private final EventFlowApplication subApp;

    public ModuleReference(EventFlowApplication subApp) {
        this.subApp = subApp;
    }

    public EventFlowApplication getSubApp() {
        return subApp;
    }
}
