// Stand-in for the engine's application generation result: here the typechecked application itself.
package com.streambase.sb.appgen;

import com.streambase.sb.eventflow.EventFlowApplication;

public class AppGenResults {

    private final EventFlowApplication application;

    public AppGenResults(EventFlowApplication application) {
        this.application = application;
    }

    public EventFlowApplication getApplication() {
        return application;
    }
}
