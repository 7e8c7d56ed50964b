// Stand-in for the engine's description of a container to add to a server node: its name, application and settings.
package com.streambase.sb.containers;

import com.streambase.sb.eventflow.EventFlowApplication;
import com.streambase.sb.util.ErrorKind;

import java.util.EnumSet;
import java.util.Set;

public abstract class ContainerDescriptor {

    private final String name;
    private boolean suspendOnStartup;
    private Container.StreamStatus enqueueStatus;
    private Container.StreamStatus dequeueStatus;
    private final Set<ErrorKind> suppressedErrors = EnumSet.noneOf(ErrorKind.class);

    protected ContainerDescriptor(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The application that a container made from this descriptor runs. */
    public abstract EventFlowApplication getApplication();

    /**
     * In this stub these settings are only read back through toString; the engine applies them to
     * the container it adds to a server node.
     */
    public void setSuspendOnStartup(boolean suspend) {
        suspendOnStartup = suspend;
    }

    public void setEnqueueStatus(Container.StreamStatus status) {
        enqueueStatus = status;
    }

    public void setDequeueStatus(Container.StreamStatus status) {
        dequeueStatus = status;
    }

    public void addSuppressedError(ErrorKind kind) {
        suppressedErrors.add(kind);
    }

    @Override
    public String toString() {
        return (suspendOnStartup ? "suspended, " : "") + "enqueue " + enqueueStatus + ", dequeue "
            + dequeueStatus + ", suppressed errors " + suppressedErrors;
    }
}
