// Stand-in for the engine's server: a loopback listener, a node that holds containers by name, and a container manager.
package com.streambase.sb.sbd;

import com.streambase.sb.StreamBaseException;
import com.streambase.sb.containers.Container;
import com.streambase.sb.containers.ContainerDescriptor;
import com.streambase.sb.runtime.RuntimeEnv;
import com.streambase.sb.sbd.net.NetServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one node whose containers are kept by name in insertion order, each started when added.
 * The container manager removes them all under the node's lock. runServer blocks on the loopback
 * listener until shutdownServer closes it, and the constructor registers the server with the
 * typecheck env.
 */
public class StreamBaseServer {

    /** The server's node: its containers by name. */
    public class Node {
        private final Map<String, Container> containers = new LinkedHashMap<>();

        public RuntimeEnv getEnv() {
            return env;
        }

        public synchronized void addContainer(ContainerDescriptor descriptor, Object unused1, Object unused2) {
            Container container = new Container(descriptor);
            container.start();
            containers.put(descriptor.getName(), container);
        }

        public synchronized void removeContainer(String name) throws StreamBaseException {
            containers.remove(name).remove();
        }

        public void shutdown(Object unused) throws StreamBaseException {
            containerManager.shutdown(true);
            LOGGER.info("node of {} shut down", StreamBaseServer.this);
        }
    }

    /** Stops the containers. */
    public class ContainerManager {
        public void shutdown(boolean wait) {
            synchronized (node) {
                for (String name : new ArrayList<>(node.containers.keySet())) {
                    node.containers.remove(name).remove();
                }
            }
            LOGGER.info("container manager of {} shut down", StreamBaseServer.this);
        }
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(StreamBaseServer.class);

    private final RuntimeEnv env;
    private final int port;
    private final NetServer netServer;
    private final Node node = new Node();
    private final ContainerManager containerManager = new ContainerManager();

    public StreamBaseServer(RuntimeEnv env, Object unused1, String unused2, int port, boolean unused3,
        NetServer.StateChangeListener listener, Object unused4, boolean unused5) throws StreamBaseException {
        this.env = env;
        this.port = port;
        this.netServer = new NetServer(port, listener);
        env.getTypecheckEnv().setServerInstance(this);
    }

    public int runServer() {
        LOGGER.info("{} starting", this);
        int rc = netServer.run();
        LOGGER.info("{} stopped, status {}", this, rc);
        return rc;
    }

    public void shutdownServer(Object unused, int status) throws StreamBaseException {
        try {
            netServer.close();
        } catch (IOException e) {
            throw new StreamBaseException("closing " + this + ": " + e.getMessage(), e);
        }
    }

    public Node getNode() {
        return node;
    }

    public ContainerManager getContainerManager() {
        return containerManager;
    }

    @Override
    public String toString() {
        return "server on port " + port;
    }
}
