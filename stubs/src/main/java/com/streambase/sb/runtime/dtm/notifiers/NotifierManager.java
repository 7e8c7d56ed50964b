// Stand-in for the engine's platform notifiers, installed for a server while it runs on the platform.
package com.streambase.sb.runtime.dtm.notifiers;

import com.kabira.platform.Transaction;
import com.streambase.sb.sbd.StreamBaseServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotifierManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(NotifierManager.class);

    private static StreamBaseServer installed;

    public static synchronized void installNotifiers(StreamBaseServer server) {
        installed = server;
        LOGGER.info("notifiers installed for {}, in a transaction: {}", server, Transaction.isActive());
    }

    public static synchronized void removeNotifiers() {
        LOGGER.info("notifiers removed for {}, in a transaction: {}", installed, Transaction.isActive());
        installed = null;
    }
}
