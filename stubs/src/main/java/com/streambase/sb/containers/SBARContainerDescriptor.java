// Stand-in for the engine's descriptor of a container that runs a generated application archive.
package com.streambase.sb.containers;

import com.streambase.sb.eventflow.EventFlowApplication;
import com.streambase.sb.runtime.SBARGenerator;
import com.streambase.sb.util.Location;

public class SBARContainerDescriptor extends ContainerDescriptor {

    private final SBARGenerator.SBAR sbar;
    private final String moduleName;

    public SBARContainerDescriptor(String name, SBARGenerator.SBAR sbar, Location location, String moduleName) {
        super(name);
        this.sbar = sbar;
        this.moduleName = moduleName;
    }

    @Override
    public EventFlowApplication getApplication() {
        return sbar.getApplication();
    }

    @Override
    public String toString() {
        return super.toString() + ", module " + moduleName;
    }
}
