/*
 * Takes one shared FlowEngine through its lifecycle, and the tests run in @Order sequence because
 * each depends on the state the previous one left. @BeforeAll inits the engine on a free port. The
 * tests then run, replace and stop flows, run an adapter flow, and finally shut the engine down.
 * After each test a hook stops any flow still running, and @AfterAll shuts down only if the engine
 * is still initialized. The helpers build flows from FlowTypecheckTest's fragments, probe the port
 * by connecting to it, and capture what the engine logs during one call.
 */
package com.tibco.ep.tcs.runtime.engine;

import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.FIELDS;
import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.FILTER;
import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.IN;
import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.OUT;
import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.THROUGH_FILTER;
import static org.junit.jupiter.api.Assertions.*;

import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList.FlowValidationException;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.tibco.ep.tcs.runtime.config.FlowConfig;
import com.tibco.ep.tcs.runtime.config.IBlockInstance;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValueFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** One engine with its server, through its lifecycle: init, run, replace, stop and shutdown. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FlowEngineServerTest {
    static final FlowEngine engine = new FlowEngine();
    static final String STARTED = "container TCSFlowContainer started";
    static final String REMOVED = "container TCSFlowContainer removed";
    static int port;

    @BeforeAll
    static void init(@TempDir Path dir) throws Exception {
        port = freePort();
        engine.init("server", port, FlowEngineServerTest.class.getClassLoader(), dir);
    }

    /** A test that fails with its flow running leaves the engine IDLE for the next. */
    @AfterEach
    void stopLeftFlow() {
        if (engine.getEngineState() == FlowEngine.EngineState.RUNNING) {
            engine.stopCurrentFlow();
        }
    }

    @AfterAll
    static void down() {
        // The last test already shuts the engine down; this guard keeps shutdown from running a
        // second time.
        if (engine.isInitialized()) {
            engine.shutdown();
        }
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS choose a free port; the socket closes on leaving the try, which
        // frees the port for the caller.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static boolean listening(int port) {
        // Connecting succeeds only while something listens on the port; a refused connection
        // surfaces as IOException and returns false.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static Config flow(String id, String blocks, String edges) {
        // FlowTypecheckTest.flow always sets the ID to t1, so the ID is overridden here to tell
        // the runs apart.
        return FlowTypecheckTest.flow(blocks, edges).withValue("identification.uniqueID", ConfigValueFactory.fromAnyRef(id));
    }

    static Config filterFlow(String id) {
        // Wires StreamInput, a Filter on "a > 1" and StreamOutput as in → f:in and f:hi → out.
        return flow(id, IN + String.format(FILTER, "a > 1") + OUT, THROUGH_FILTER);
    }

    /** What the engine logs while the call runs (the logger writes to the current System.err). */
    static String log(Executable call) throws Throwable {
        PrintStream old = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on so every write reaches the buffer before the stream is swapped back.
        System.setErr(new PrintStream(bytes, true));
        try {
            call.execute();
        } finally {
            // Restored in finally, even when the call throws; the captured text is then echoed to
            // the original stream so it still shows in the test output.
            System.setErr(old);
        }
        old.print(bytes);
        return bytes.toString();
    }

    @Test
    @Order(1)
    void initStartsTheServerOnItsPortOnce(@TempDir Path dir) throws Exception {
        assertEquals(FlowEngine.EngineState.IDLE, engine.getEngineState());
        assertTrue(listening(port));
        int other = freePort();
        // A second init on an initialized engine must neither throw nor start a server on the new
        // port.
        engine.init("again", other, getClass().getClassLoader(), dir);
        assertFalse(listening(other));

        FlowEngine second = new FlowEngine();
        // A new engine cannot bind the port already in use; its failed init leaves it in the NEW
        // state.
        assertThrows(TCSRuntimeException.class, () -> second.init("taken", port, getClass().getClassLoader(), dir));
        assertEquals(FlowEngine.EngineState.NEW, second.getEngineState());
    }

    @Test
    @Order(2)
    void runFlowStartsItsContainer() throws Throwable {
        String text = log(() -> engine.runFlow(filterFlow("hocon")));
        assertEquals(FlowEngine.EngineState.RUNNING, engine.getEngineState());
        assertEquals("hocon", engine.getCurrentFlowID());
        assertEquals("hocon", engine.getCurrentRunningFlowConfig().getIdentification().getUniqueID());
        assertTrue(text.contains(STARTED) && text.contains("TCSFlowContainer: input in (a int, b long, s string)")
            && text.contains("TCSFlowContainer: output out (a int, b long, s string)"), text);
        // A second run while a flow is running is refused, with a message formatted from the
        // running ID and the requested one.
        assertEquals(MessageFormat.format(EngineMessageBundle.FLOW_ENGINE_ALREADY_RUNNING_FLOW, "hocon", "two"),
            assertThrows(TCSRuntimeException.class, () -> engine.runFlow(filterFlow("two"))).getMessage());
        engine.stopCurrentFlow();

        FlowValidationProblemList p = new FlowValidationProblemList();
        // runFlow also accepts a parsed FlowConfig and, below, a designer IFlow, whose ID is
        // always "designed".
        engine.runFlow(new FlowConfig(filterFlow("config"), p, new Validator()));
        assertEquals("config", engine.getCurrentFlowID());
        engine.stopCurrentFlow();

        Map<String, IBlockInstance> blocks = new LinkedHashMap<>();
        blocks.put("in", FlowTypecheckTest.instance("StreamInput", "tupleSchema { " + FIELDS + " }"));
        blocks.put("f", FlowTypecheckTest.instance("Filter", "inputPort.name = in, outputPorts = [{name = hi, "
            + "predicate = \"a > 0\"}]"));
        blocks.put("out", FlowTypecheckTest.instance("StreamOutput", null));
        engine.runFlow(new FlowTypecheckTest.DesignerFlow(blocks, FlowTypecheckTest.edge("in", "f:in"),
            FlowTypecheckTest.edge("f:hi", "out")));
        assertEquals("designed", engine.getCurrentFlowID());
        engine.stopCurrentFlow();

        FlowValidationException e = assertThrows(FlowValidationException.class,
            () -> engine.runFlow(flow("bad", IN + OUT + "x { blockID = Nope }\n", "{from = in, to = out}")));
        assertEquals(List.of("x"), e.getProblems().getErrors().stream().map(q -> q.getEntityName()).toList());
        assertEquals(FlowEngine.EngineState.IDLE, engine.getEngineState());
    }

    @Test
    @Order(3)
    void replaceSwapsTheContainerOnlyForAValidFlow() throws Throwable {
        engine.runFlow(filterFlow("first"));
        String text = log(() -> engine.replaceCurrentFlow(filterFlow("second")));
        // The old container must be removed before the new one starts; lastIndexOf finds the
        // second flow's start line.
        assertTrue(text.indexOf(REMOVED) >= 0 && text.indexOf(REMOVED) < text.lastIndexOf(STARTED), text);
        assertEquals("second", engine.getCurrentFlowID());

        // A flow with only an input and no edges fails validation, and the running flow "second"
        // is kept.
        assertThrows(FlowValidationException.class, () -> engine.replaceCurrentFlow(flow("bad", IN, "")));
        assertEquals("second", engine.getCurrentFlowID());
        assertEquals(FlowEngine.EngineState.RUNNING, engine.getEngineState());
    }

    @Test
    @Order(4)
    void adapterReadsAndReplacesItsConfiguration() throws Exception {
        // SEEN is static, so entries from any earlier run are dropped first.
        TestOperators.ConfiguredSource.SEEN.clear();
        // The adapter gets its Java class and adapter type as adapterParameters and a single
        // output port "out", which the edge addresses as "src:out".
        engine.runFlow(flow("configured", "src { blockID = GenericInputAdapter, configuration = \"\"\"adapterParameters = [{name ="
            + " javaclass, value = \"" + TestOperators.ConfiguredSource.class.getName() + "\"}, {name = adapterType, value ="
            + " T}], outputPorts = [{name = out, portNumber = 1}]\"\"\" }\n" + OUT, "{from = \"src:out\", to = out}"));
        List<String> seen = TestOperators.ConfiguredSource.SEEN;
        // Only the first and last entries are checked, because the number of entries in between
        // can vary.
        assertEquals("0 {k=v} 1", seen.get(0), seen::toString);
        assertEquals("1 {k=v} 1", seen.get(seen.size() - 1), seen::toString);
    }

    @Test
    @Order(5)
    void stopThenShutdownClosesTheServer() throws Exception {
        engine.runFlow(filterFlow("last"));
        engine.stopCurrentFlow();
        assertEquals(FlowEngine.EngineState.IDLE, engine.getEngineState());
        assertEquals(EngineMessageBundle.NONE_TOKEN, engine.getCurrentFlowID());
        engine.shutdown();
        // Waits for the shutdown to finish before the port check.
        engine.awaitShutdown();
        assertEquals(FlowEngine.EngineState.NEW, engine.getEngineState());
        assertFalse(listening(port));
        // Binding the port again shows the server released it; this throws if the port is still
        // held.
        new ServerSocket(port).close();
    }
}
