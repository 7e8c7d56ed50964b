// Stand-in for the engine's container: a named application running in a server node; it logs its streams.
package com.streambase.sb.containers;

import com.streambase.sb.eventflow.EventFlowApplication;
import com.streambase.sb.runtime.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Container {

    /** Whether tuples may be enqueued into or dequeued from a container's streams. */
    public enum StreamStatus { ENABLED }

    private static final Logger LOGGER = LoggerFactory.getLogger(Container.class);

    private final ContainerDescriptor descriptor;

    public Container(ContainerDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public String getName() {
        return descriptor.getName();
    }

    /**
     * Starting here only logs the container's name, application module and streams, and nothing is
     * run in this stub; the engine's container begins running its application once started.
     */
    public void start() {
        log("started");
    }

    /**
     * Removal likewise only logs in this stub; the engine takes the container's application off
     * the server node.
     */
    public void remove() {
        log("removed");
    }

    private void log(String event) {
        EventFlowApplication app = descriptor.getApplication();
        LOGGER.info("container {} {}: application {}, {}", getName(), event, app.getModuleName(), descriptor);
        for (Stream s : app.getInputStreams()) {
            LOGGER.info("{}: input {} {}", getName(), s.getName(), s.getSchema());
        }
        for (Stream s : app.getOutputStreams(true)) {
            LOGGER.info("{}: output {} {}", getName(), s.getName(), s.getSchema());
        }
    }
}
