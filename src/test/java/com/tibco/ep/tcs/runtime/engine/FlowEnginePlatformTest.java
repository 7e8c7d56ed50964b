/*
 * Runs FlowEngine in platform mode in a child JVM that starts this class's main with
 * com.kabira.platform.engine.name set, because the engine reads that property when its class
 * loads. The child inits on port 0, then runs, stops and shuts down the filter flow from
 * FlowEngineServerTest, and exits with status 0. The parent then checks the exit status, the
 * generated sbconf.xml in the temp directory, and that expected log lines appear in a fixed order.
 */
package com.tibco.ep.tcs.runtime.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Platform mode: the hosting platform sets com.kabira.platform.engine.name, which FlowEngine reads when its class
 * loads, so the engine runs in a JVM of its own (this class's main).
 */
class FlowEnginePlatformTest {

    /** In the platform JVM: init on any free port, run a flow, stop it and shut down; status 0 when all went well. */
    public static void main(String[] args) throws Exception {
        // args[0] is the temp directory the parent passes; port 0 lets the server take any free
        // port.
        FlowEngine engine = new FlowEngine();
        engine.init("platform", 0, FlowEnginePlatformTest.class.getClassLoader(), Paths.get(args[0]));
        engine.runFlow(FlowEngineServerTest.filterFlow("onPlatform"));
        engine.stopCurrentFlow();
        engine.shutdown();
        // Ends the JVM with status 0, which the parent asserts; an exception thrown earlier out of
        // main gives a nonzero status.
        System.exit(0);
    }

    @Test
    void platformModeGeneratesItsConfigurationAndInstallsNotifiers(@TempDir Path dir) throws Exception {
        Path java = Paths.get(System.getProperty("java.home"), "bin", "java");
        // Uses this JVM's java binary and class path, enables assertions, and turns on debug
        // logging for FlowEngineConfigGenerator; stdout and stderr both go to out.txt.
        Process p = new ProcessBuilder(java.toString(), "-ea", "-cp", System.getProperty("java.class.path"),
            "-Dcom.kabira.platform.engine.name=platform",
            "-Dorg.slf4j.simpleLogger.log." + FlowEngineConfigGenerator.class.getName() + "=debug",
            FlowEnginePlatformTest.class.getName(), dir.toString()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("out.txt").toFile()).start();
        // Waits at most 60 s; a child still running is killed and waited for before its output
        // file is read.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly().waitFor();
        }
        String out = Files.readString(dir.resolve("out.txt"));
        System.out.print(out);
        assertTrue(ended, "the platform JVM did not end within 60 s:\n" + out);
        assertEquals(0, p.exitValue(), out);
        assertTrue(Files.readString(dir.resolve("sbconf.xml")).contains("<sbconf/>"));
        // Each step is searched from where the previous one was found, so the lines must appear in
        // this order; the repeated "in a transaction: true" needs two separate matches.
        int at = 0;
        for (String step : List.of("within new DTM transaction",
            "listening on " + InetAddress.getLoopbackAddress() + ":", "notifiers installed for server on port",
            "in a transaction: true", "lifecycle event 15 begin",
            "container TCSFlowContainer started", "container TCSFlowContainer removed", "notifiers removed",
            "in a transaction: true", "Flow engine is shutting down")) {
            at = out.indexOf(step, at);
            assertTrue(at >= 0, step + " missing in order:\n" + out);
        }
    }
}
