/*
 * Runs a FlowEngine with whitebox simulation testing on, where flows that hold nothing but an ID
 * go through validate, run, replace and stop. Before init, run, replace and validate all fail with
 * FLOW_ENGINE_NOT_INITIALIZED. After init the engine moves from IDLE to RUNNING, back to IDLE on
 * stop, and to NEW on shutdown.
 */
package com.tibco.ep.tcs.runtime.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.MessageFormat;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

public class FlowEngineWhiteboxTest {

    /**
     * A flow with only its unique ID: no blocks and no edges.
     */
    private static Config flow(String id) {
        return ConfigFactory.parseString("identification.uniqueID = " + id);
    }

    @Test
    public void whiteboxLifecycle(@TempDir Path dir) throws Exception {
        FlowEngine engine = new FlowEngine();
        // Each call goes to an engine that was never initialized, and all three must fail with the
        // same message.
        for (Executable call : new Executable[] {
                () -> engine.runFlow(flow("one")), () -> engine.replaceCurrentFlow(flow("one")),
                () -> engine.validateFlow(flow("one")) }) {
            assertEquals(EngineMessageBundle.FLOW_ENGINE_NOT_INITIALIZED,
                    assertThrows(TCSRuntimeException.class, call).getMessage());
        }

        // Set before init; everything that follows relies on simulation mode.
        engine.setWhiteboxSimulationTesting(true);
        engine.init("whitebox", 0, getClass().getClassLoader(), dir);
        assertEquals(FlowEngine.EngineState.IDLE, engine.getEngineState());
        // In this mode a flow without blocks validates with an empty problem list.
        assertTrue(engine.validateFlow(flow("one")).isEmpty());
        engine.runFlow(flow("one"));
        assertEquals(FlowEngine.EngineState.RUNNING, engine.getEngineState());
        assertEquals("one", engine.getCurrentFlowID());
        assertEquals(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_ALREADY_RUNNING_FLOW, "one", "two"),
                assertThrows(TCSRuntimeException.class, () -> engine.runFlow(flow("two"))).getMessage());

        engine.replaceCurrentFlow(flow("two"));
        assertEquals("two", engine.getCurrentFlowID());
        // After a whitebox replace the engine holds no FlowConfig for the running flow, even
        // though the ID changed.
        assertNull(engine.getCurrentRunningFlowConfig());
        engine.stopCurrentFlow();
        assertEquals(FlowEngine.EngineState.IDLE, engine.getEngineState());
        assertEquals(EngineMessageBundle.NONE_TOKEN, engine.getCurrentFlowID());

        engine.shutdown();
        assertEquals(FlowEngine.EngineState.NEW, engine.getEngineState());
        // Called when the state is already NEW; it must return rather than block.
        engine.awaitShutdown();
    }
}
