// Stand-in for the hosting platform that loads the flow engine: the start, which runs the flow file named by args[0].
package com.kabira.platform;

import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.tibco.ep.tcs.runtime.engine.FlowEngine;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.nio.file.Files;

public class FlowEngineHost {

    public static void main(String[] args) throws Exception {
        // a quiet build tool run sets the log level JVM-wide; the start logs the engine at INFO
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        FlowEngine engine = FlowEngine.getInstance();
        Thread hook = new Thread(engine::shutdown);
        try {
            engine.init("FlowEngineHost", 0, Thread.currentThread().getContextClassLoader(),
                Files.createTempDirectory("flow-engine"));
            Runtime.getRuntime().addShutdownHook(hook);
            engine.runFlow(ConfigFactory.parseFile(new File(args[0])));
        } catch (TCSRuntimeException | ConfigException e) {
            System.err.println(e.getMessage());
            Runtime.getRuntime().removeShutdownHook(hook);
            engine.shutdown();
            System.exit(1);
        }
        engine.awaitShutdown();
    }
}
