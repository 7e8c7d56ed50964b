// Stand-in for the engine's descriptor of a container that runs a generated application archive.
package com.streambase.sb.containers;

import com.streambase.sb.eventflow.EventFlowApplication;
import com.streambase.sb.runtime.SBARGenerator;
import com.streambase.sb.util.Location;

public class SBARContainerDescriptor extends ContainerDescriptor {

    private final SBARGenerator.SBAR sbar;

    public SBARContainerDescriptor(String name, SBARGenerator.SBAR sbar, Location location, String moduleName) {
        super(name);
        this.sbar = sbar;
    }

    @Override
    public EventFlowApplication getApplication() {
        return sbar.getApplication();
    }
}
