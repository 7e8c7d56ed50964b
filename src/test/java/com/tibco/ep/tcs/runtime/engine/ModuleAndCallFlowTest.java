/*
 * Typechecks MODULE and CALL_FLOW blocks through a FlowFactory the way validation uses it, then
 * runs a calling flow in FlowEngine. Blocks come either from the irtest.PassBlock and
 * irtest.CallBlock definitions or from blockMetaData given inline. setUp builds a class loader
 * over the module and callflow directories under /irtest-blocks/ and a factory whose init must
 * have no errors; every helper reads these static fields, so setUp must run first. Tests combine
 * the string constants with flow(...) and delegate to FlowTypecheckTest to check output schemas,
 * edge mismatches or problems of a given type whose text contains a given string.
 */
package com.tibco.ep.tcs.runtime.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.ProblemType;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MODULE and CALL_FLOW blocks through FlowFactory as validation uses it, and a called flow run by FlowEngine. */
class ModuleAndCallFlowTest {
    /**
     * The three fields a int, b long and s string are shared by the module's trades input and the
     * call block's input.
     */
    static final String TRADE = "fields = [{name = a, sbType = int}, {name = b, sbType = long}, {name = s, sbType = string}]";
    /**
     * Four inputs with distinct schemas feed the four module input ports; big and quotes receive
     * the module outputs.
     */
    static final String MODULE_INPUTS = "t { blockID = StreamInput, configuration = \"tupleSchema { " + TRADE + " }\" }\n"
        + "q { blockID = StreamInput, configuration = \"tupleSchema.fields = [{name = sym, sbType = string}, {name = px, sbType = double}]\" }\n"
        + "l { blockID = StreamInput, configuration = \"tupleSchema.fields = [{name = n, sbType = long}]\" }\n"
        + "r { blockID = StreamInput, configuration = \"tupleSchema.fields = [{name = x, sbType = int}]\" }\n"
        + "big { blockID = StreamOutput }\nquotes { blockID = StreamOutput }\n";
    /**
     * Edge targets such as "m:trades" name the module block's ports, and sources such as "m:big"
     * name its outputs.
     */
    static final String MODULE_EDGES = "{from = t, to = \"m:trades\"}, {from = q, to = \"m:quotes\"}, {from = l, to = \"m:levels\"}, "
        + "{from = r, to = \"m:raw\"}, {from = \"m:big\", to = big}, {from = \"m:q\", to = quotes}";
    /**
     * Maps each module input port to a module stream of the same name; inlineModule splices this
     * text into inputPorts.
     */
    static final String PORTS = "trades.streamName = trades, quotes.streamName = quotes, levels.streamName = levels, raw.streamName = raw";
    /**
     * %s becomes the limit given to block c, which reads in through port i and writes out through
     * port o.
     */
    static final String CALL = "in { blockID = StreamInput, configuration = \"tupleSchema { " + TRADE + " }\" }\n"
        + "c { blockID = \"irtest.CallBlock\", configuration = \"limit = %s\" }\nout { blockID = StreamOutput }\n";
    static final String CALL_EDGES = "{from = in, to = \"c:i\"}, {from = \"c:o\", to = out}";
    static ClassLoader loader;
    static FlowFactory factory;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        URL blocks = ModuleAndCallFlowTest.class.getResource("/irtest-blocks/");
        // Both URLs end in '/', which URLClassLoader needs to treat them as directories; the
        // test's own loader is the parent.
        loader = new URLClassLoader(new URL[] {new URL(blocks, "module/"), new URL(blocks, "callflow/")},
            ModuleAndCallFlowTest.class.getClassLoader());
        // The environment is named "irtest", the same name the engine test passes to
        // FlowEngine.init.
        factory = new FlowFactory(new SBServerEnvironment("irtest", dir), loader);
        FlowValidationProblemList p = new FlowValidationProblemList();
        factory.init(p);
        assertEquals(0, p.getErrorCount(), p.toString());
    }

    static Config flow(String blocks, String edges) {
        // Every flow gets uniqueID mc, which aFlowCallingAnotherRunsInTheEngine checks as the
        // current flow ID.
        return ConfigFactory.parseString("identification.uniqueID = mc\nblockInstances {\n" + blocks + "}\nedges = [" + edges + "]");
    }

    static FlowModule valid(Config flow) {
        return FlowTypecheckTest.valid(factory, flow);
    }

    static List<FlowValidationProblem> errors(Config flow) {
        return FlowTypecheckTest.errors(factory, flow);
    }

    static Schema output(FlowModule m, String name) {
        return FlowTypecheckTest.output(m, name).getSchema();
    }

    static Schema.Field f(DataType type, String name) {
        return Schema.createField(type, name);
    }

    /** A module block given inline, as the test block but for its module, ports and parameter transformations. */
    static String inlineModule(String module, String transformations, String inputPorts) {
        // Outputs are fixed: port big maps to stream bigTrades and port q to quotesOut; the
        // module, parameter transformations and input port mappings vary per call.
        return "m { blockMetaData { metaDataType = MODULE, module { configurationSchema = \"classpath:/irtest/Block.schema\", "
            + "fullyQualifiedEntryPointModuleName = " + module + ", parameterTransformations = [" + transformations + "], "
            + "inputPorts { " + inputPorts + " }, outputPorts { big.streamName = bigTrades, q.streamName = quotesOut } } } }\n";
    }

    @Test
    void moduleBlockTakesItsPortSchemasFromTheModuleStreams() {
        FlowModule m = valid(flow(MODULE_INPUTS + "m { blockID = \"irtest.PassBlock\", configuration = \"limit = 7\" }\n", MODULE_EDGES));
        // The expected schemas have a null name, so only their fields are compared.
        Schema trade = new Schema(null, f(DataType.INT, "a"), f(DataType.LONG, "b"), f(DataType.STRING, "s"));
        assertEquals(trade, output(m, "big"));
        // the parameter threshold (the limit, 7) is typed as an int in the module's map
        assertEquals(new Schema(null, f(DataType.STRING, "sym"), f(DataType.DOUBLE, "px"), f(DataType.INT, "limit")),
            output(m, "quotes"));
        // the ports take the schemas of their streams: Trade (the module's own), Quote (of the imported irtest.Lib),
        // Level (of the module named by the parameter extra) and raw's inline one; a timestamp converts to none
        String stamps = MODULE_INPUTS.replace("a, sbType = int", "a, sbType = timestamp").replace("px, sbType = double",
            "px, sbType = timestamp").replace("n, sbType = long", "n, sbType = timestamp").replace("x, sbType = int", "x, sbType = timestamp");
        // Making the first field of every input a timestamp must give exactly one mismatch per
        // module input edge, named "source->target".
        assertEquals(Set.of("t->m:trades", "q->m:quotes", "l->m:levels", "r->m:raw"),
            mismatches(flow(stamps + "m { blockID = \"irtest.PassBlock\" }\n", MODULE_EDGES)));
    }

    @Test
    void eachFlowTakesTheModuleSchemasOfItsOwnParameters() {
        valid(flow(MODULE_INPUTS + "m { blockID = \"irtest.PassBlock\" }\n", MODULE_EDGES));
        // The same block with extra = irtest.Extra2 must also validate, so the Level schema is
        // looked up per flow, not cached from the first one.
        valid(flow(MODULE_INPUTS + "m { blockID = \"irtest.PassBlock\", configuration = \"extra = irtest.Extra2\" }\n", MODULE_EDGES));
        // and so does each instance in one flow: Extra2's Level takes a string where Extra's takes an int
        String second = MODULE_INPUTS.replace("t {", "t2 {").replace("q {", "q2 {").replace("l {", "l2 {")
            .replace("r {", "r2 {").replace("big {", "big2 {").replace("quotes {", "quotes2 {").replace("n, sbType = long", "n, sbType = string");
        // Replacements are anchored on the comma or brace after a block name, so port names such
        // as m2:quotes are left alone.
        String edges2 = MODULE_EDGES.replace("m:", "m2:").replace("t,", "t2,").replace("q,", "q2,").replace("l,", "l2,")
            .replace("r,", "r2,").replace("big}", "big2}").replace("quotes}", "quotes2}");
        valid(flow(MODULE_INPUTS + second + "m { blockID = \"irtest.PassBlock\" }\n"
            + "m2 { blockID = \"irtest.PassBlock\", configuration = \"extra = irtest.Extra2\" }\n", MODULE_EDGES + ", " + edges2));
    }

    static Set<String> mismatches(Config flow) {
        // Only schema mismatches are kept; their entity names are edge names like "t->m:trades".
        return errors(flow).stream().filter(e -> e.getType() == ProblemType.BlockInstanceSchemaMismatch)
            .map(FlowValidationProblem::getEntityName).collect(Collectors.toSet());
    }

    @Test
    void anErrorInOneBranchIsReportedOnceAndLeavesTheOthersChecked() {
        // an unknown block before the call-flow block, and an edge that fails before it is reached: the called flow
        // is still read and typechecked, and only that error is reported
        assertEquals(List.of("bad"), names(flow("bad { blockID = NoSuchBlock }\n" + String.format(CALL, 3), CALL_EDGES)));
        // ao wants s as a timestamp, so only edge in->ao fails, and the call branch reports
        // nothing.
        assertEquals(List.of("in->ao"), names(flow("ao { blockID = StreamOutput, configuration = \"tupleSchema.fields = "
            + "[{name = s, sbType = timestamp}]\" }\n" + String.format(CALL, 3), "{from = in, to = ao}, " + CALL_EDGES)));
        // a module whose typecheck fails (its threshold names no field), then a filter branch: the module's errors
        // are reported once, under the module
        assertEquals(List.of("m", "m"), names(flow(MODULE_INPUTS + inlineModule("irtest.Pass", "{fieldName = threshold, "
            + "expression = \"'zzz'\"}, {fieldName = extra, expression = \"'irtest.Extra'\"}", PORTS)
            + "s { blockID = StreamInput, configuration = \"tupleSchema.fields = [{name = a, sbType = int}]\" }\n"
            + "sf { blockID = Filter, configuration = \"\"\"inputPort.name = in, outputPorts = [{name = hi, predicate = \"a > 1\"}]\"\"\" }\n"
            + "so { blockID = StreamOutput }\n", MODULE_EDGES + ", {from = s, to = \"sf:in\"}, {from = \"sf:hi\", to = so}")));
    }

    static List<String> names(Config flow) {
        // toList keeps order and duplicates, so repeated problems on one entity stay visible.
        return errors(flow).stream().map(FlowValidationProblem::getEntityName).toList();
    }

    @Test
    void moduleBlockProblemsAreReported() {
        // The valid base transformations are threshold 1 and extra irtest.Extra.
        String params = "{fieldName = threshold, expression = \"1\"}, {fieldName = extra, expression = \"'irtest.Extra'\"}";
        // Each case gives the module block, the expected problem type and text the description
        // must contain. The cases are a list-valued parameter p, a missing module, a module
        // present only as .ssql, a module without inputs, unknown input and output streams, and a
        // missing extra that leaves Level unresolved.
        Object[][] cases = {
            {inlineModule("irtest.Pass", params + ", {fieldName = p, expression = \"[1, 2]\"}", PORTS),
                ProblemType.BlockInvalidTransformResultType, "p"},
            {inlineModule("irtest.Nope", params, PORTS), ProblemType.BlockInvalidEntryPointModule, "irtest/Nope.sbapp"},
            {inlineModule("irtest.Sql", params, PORTS), ProblemType.BlockInvalidEntryPointModule, "irtest/Sql.ssql"},
            {inlineModule("irtest.NoInputs", params, PORTS), ProblemType.BlockInvalidStreams, "irtest.NoInputs"},
            {inlineModule("irtest.Pass", params, PORTS.replace("raw.streamName = raw", "raw.streamName = nope")),
                ProblemType.BlockInvalidStreams, "nope"},
            {inlineModule("irtest.Pass", params, PORTS).replace("quotesOut", "nope"), ProblemType.BlockInvalidStreams, "nope"},
            {inlineModule("irtest.Pass", "{fieldName = threshold, expression = \"1\"}", PORTS),
                ProblemType.BlockInstanceGenerateError, "unknown schema Level"},
        };
        for (Object[] c : cases) {
            List<FlowValidationProblem> errors = errors(flow(MODULE_INPUTS + c[0], MODULE_EDGES));
            assertTrue(errors.stream().anyMatch(e -> e.getType() == c[1] && e.getDescription().contains((String) c[2])),
                c[0] + " -> " + errors);
        }
    }

    @Test
    void callFlowBlockRunsTheCalledFlowWithItsSubstitutions() {
        // With limit 3 the called flow adds lim long after the three input fields.
        FlowModule m = valid(flow(String.format(CALL, 3), CALL_EDGES));
        assertEquals(new Schema(null, f(DataType.INT, "a"), f(DataType.LONG, "b"), f(DataType.STRING, "s"),
            f(DataType.LONG, "lim")), output(m, "out"));
        // the port takes the schema of the called flow's stream cin, to which a timestamp a does not convert
        assertEquals(Set.of("in->c:i"), mismatches(flow(String.format(CALL, 3).replace("a, sbType = int", "a, sbType = timestamp"),
            CALL_EDGES)));
    }

    @Test
    void callFlowBlockProblemsAreReported() {
        // Columns are the called flow's resource name, the input and output port mappings, and
        // text the problem must contain; an empty mapping must name the unmapped stream.
        String[][] cases = {
            {"irtest.NoFlow", "i.streamName = cin", "o.streamName = cout", "irtest.NoFlow"},
            {"irtest.Closed", "i.streamName = cin", "o.streamName = cout", "irtest.Closed"},
            {"irtest.Called", "i.streamName = nope", "o.streamName = cout", "nope"},
            {"irtest.Called", "i.streamName = cin", "o.streamName = nope", "nope"},
            {"irtest.Called", "", "o.streamName = cout", "input stream cin"},
            {"irtest.Called", "i.streamName = cin", "", "output stream cout"},
        };
        for (String[] c : cases) {
            // The inline CALL_FLOW block substitutes limit = 2 into the called flow.
            String block = "c { blockMetaData { metaDataType = CALL_FLOW, callFlow { configurationSchema = \"classpath:/irtest/"
                + "Block.schema\", fullyQualifiedFlowResourceName = " + c[0] + ", substitutionVariableTransformations = "
                + "[{fieldName = limit, expression = \"2\"}], inputPorts { " + c[1] + " }, outputPorts { " + c[2] + " } } } }\n";
            // The regex replaces CALL's single line for block c, since '.' does not cross the
            // newline. With no output mapping, in feeds out directly, so no edge uses port c:o.
            List<FlowValidationProblem> errors = errors(flow(String.format(CALL, 1).replaceAll("c \\{.*\n", block),
                c[2].isEmpty() ? "{from = in, to = \"c:i\"}, {from = in, to = out}" : CALL_EDGES));
            assertTrue(errors.stream().anyMatch(e -> e.getType() == ProblemType.BlockInvalidCalledFlow
                && e.getDescription().contains(c[3])), Arrays.toString(c) + " -> " + errors);
        }
    }

    @Test
    void aFlowCallingAnotherRunsInTheEngine(@TempDir Path dir) throws Exception {
        // FlowEngine is a shared singleton, so it is initialised here with this test's loader and
        // temporary directory.
        FlowEngine engine = FlowEngine.getInstance();
        engine.init("irtest", 0, loader, dir);
        try {
            engine.runFlow(flow(String.format(CALL, 3), CALL_EDGES));
            // The running flow's ID is the mc set by flow(...).
            assertEquals("mc", engine.getCurrentFlowID());
            engine.stopCurrentFlow();
        } finally {
            // Shutdown sits in finally so the shared engine is stopped even if runFlow or an
            // assertion fails.
            engine.shutdown();
        }
    }
}
