// Stand-in for the engine's network listener: a server socket on the loopback address that reports its state.
package com.streambase.sb.sbd.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetServer {

    /** Told when the listen socket is set up and when it is closed. */
    public interface StateChangeListener {
        void socketIsSetUp(NetServer server);

        void serverIsClosed(NetServer server);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(NetServer.class);

    private final int port;
    private final StateChangeListener listener;
    private ServerSocket socket;

    public NetServer(int port, StateChangeListener listener) {
        this.port = port;
        this.listener = listener;
    }

    /** Listens until close(); returns 1 when the port cannot be bound, else 0. */
    public int run() {
        ServerSocket s;
        synchronized (this) {
            try {
                s = socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                LOGGER.error("cannot listen on port {}: {}", port, e.getMessage());
                return 1;
            }
        }
        LOGGER.info("listening on {}", s.getLocalSocketAddress());
        listener.socketIsSetUp(this);
        try {
            while (true) {
                s.accept().close();
            }
        } catch (IOException e) {
            LOGGER.info("listener on {} closed", s.getLocalSocketAddress());
        }
        listener.serverIsClosed(this);
        return 0;
    }

    /** Closes the listen socket; nothing to close when the port could not be bound. */
    public synchronized void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
