/*
 * Checks that FlowFactory typechecks flows built from HOCON fragments, as FlowEngine.validateFlow
 * drives it. The factory is initialized once against an SBServerEnvironment, and
 * createFlowModuleFromHOCON, createFlowModuleFromFlowConfig and createFlowModuleFromIFlow are all
 * exercised. A valid flow yields a FlowModule whose stream schemas are compared; an invalid one
 * yields null and problems of an expected ProblemType. The static fragments and builders are
 * shared with the engine tests. Schemas are compared flattened to field paths, so field order
 * inside nested tuples does not matter.
 */
package com.tibco.ep.tcs.runtime.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.streambase.sb.runtime.Stream;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.ProblemType;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.block.BlockManagerTest;
import com.tibco.ep.tcs.runtime.config.FlowConfig;
import com.tibco.ep.tcs.runtime.config.IAdditionalTransformation;
import com.tibco.ep.tcs.runtime.config.IBlockInstance;
import com.tibco.ep.tcs.runtime.config.IBlockMetaData;
import com.tibco.ep.tcs.runtime.config.IEdge;
import com.tibco.ep.tcs.runtime.config.IExportedEndpoints;
import com.tibco.ep.tcs.runtime.config.IFlow;
import com.tibco.ep.tcs.runtime.config.IIdentification;
import com.tibco.ep.tcs.runtime.config.IInputTransformations;
import com.tibco.ep.tcs.runtime.config.ISearchMetaData;
import com.tibco.ep.tcs.runtime.config.IOperatorBlockMetaData;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Flow typecheck through FlowFactory, as FlowEngine.validateFlow drives it. */
class FlowTypecheckTest {
    /**
     * Three fields: int a, long b and string s; S0 builds the same schema directly for comparison.
     */
    static final String FIELDS = "fields = [{name = a, sbType = int}, {name = b, sbType = long}, {name = s, sbType = string}]";
    /**
     * The input's schema is a configuration string embedded in HOCON, hence the escaped quotes.
     */
    static final String IN = "in { blockID = StreamInput, configuration = \"tupleSchema { " + FIELDS + " }\" }\n";
    static final String OUT = "out { blockID = StreamOutput }\n";
    /**
     * %s takes the predicate, and the triple quotes keep its inner quotes intact; the filter reads
     * port "in" and emits on port "hi".
     */
    static final String FILTER = "f { blockID = Filter, configuration = \"\"\"inputPort.name = in, outputPorts = [{name = hi, predicate = \"%s\"}]\"\"\" }\n";
    /**
     * Filter ports are addressed as "block:port"; the stream blocks are named bare.
     */
    static final String THROUGH_FILTER = "{from = in, to = \"f:in\"}, {from = \"f:hi\", to = out}";
    static final Schema S0 = new Schema(null, Schema.createField(DataType.INT, "a"), Schema.createField(DataType.LONG, "b"),
        Schema.createField(DataType.STRING, "s"));
    static FlowFactory factory;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        // Initialized once for the class; any init error would break every test, so set-up asserts
        // there are none.
        factory = new FlowFactory(new SBServerEnvironment("test", dir));
        FlowValidationProblemList p = new FlowValidationProblemList();
        factory.init(p);
        assertEquals(0, p.getErrorCount(), p.toString());
    }

    static Config flow(String blocks, String edges) {
        // Block fragments are concatenated inside blockInstances, which is why each fragment ends
        // with a newline; edges are pasted between the brackets.
        return ConfigFactory.parseString("identification.uniqueID = t1\nblockInstances {\n" + blocks + "}\nedges = [" + edges + "]");
    }

    static FlowModule valid(Config flow) {
        return valid(factory, flow);
    }

    static FlowModule valid(FlowFactory f, Config flow) {
        FlowValidationProblemList p = new FlowValidationProblemList();
        FlowModule m = f.createFlowModuleFromHOCON(flow, p);
        assertEquals(0, p.size(), p.toString());
        return m;
    }

    static List<FlowValidationProblem> errors(Config flow) {
        return errors(factory, flow);
    }

    /**
     * An invalid flow must give null; its errors are returned so the caller can check their type,
     * entity and location.
     */
    static List<FlowValidationProblem> errors(FlowFactory f, Config flow) {
        FlowValidationProblemList p = new FlowValidationProblemList();
        assertNull(f.createFlowModuleFromHOCON(flow, p));
        return p.getErrors();
    }

    static Stream output(FlowModule m, String name) {
        // Finds the output stream by name; a missing stream throws NoSuchElementException.
        return Arrays.stream(m.getEventFlowApplication().getOutputStreams(false)).filter(s -> s.getName().equals(name))
            .findFirst().orElseThrow();
    }

    /** Field path to type, nested tuples flattened, so that field order does not matter. */
    static Map<String, CompleteDataType> types(Schema schema, String prefix) {
        Map<String, CompleteDataType> m = new LinkedHashMap<>();
        for (Schema.Field f : schema.getFields()) {
            // A tuple field recurses with its name plus a dot as prefix, so t(x, z) becomes "t.x"
            // and "t.z"; all other types, lists included, are kept whole.
            if (f.getDataType() == DataType.TUPLE) {
                m.putAll(types(f.getCompleteDataType().getSchema(), prefix + f.getName() + "."));
            } else {
                m.put(prefix + f.getName(), f.getCompleteDataType());
            }
        }
        return m;
    }

    static CompleteDataType t(DataType t) {
        return CompleteDataType.forSimpleType(t);
    }

    @Test
    void filterFlowTypechecksFromHoconFlowConfigAndIFlow() {
        Config hocon = flow(IN + String.format(FILTER, "a > 1 && s != 'x'") + OUT, THROUGH_FILTER);
        FlowModule m = valid(hocon);
        Stream[] inputs = m.getEventFlowApplication().getInputStreams();
        assertEquals(1, inputs.length);
        assertEquals("in", inputs[0].getName());
        assertEquals(S0, inputs[0].getSchema());
        // The filter passes its input schema through unchanged.
        assertEquals(S0, output(m, "out").getSchema());

        // the filter block given inline in its instance
        String inline = String.format(FILTER, "a > 1 && s != 'x'").replace("blockID = Filter", "blockMetaData { metaDataType "
            + "= OPERATOR, operator { configurationSchema = \"classpath:/com/tibco/ep/tcs/runtime/block/builtin/FilterConfig"
            + ".schema\", customOperatorProducerClass = com.tibco.ep.tcs.runtime.block.builtin.FilterOperatorProducer } }");
        FlowValidationProblemList p = new FlowValidationProblemList();
        // p is reused for the designer flow below, so both paths must leave it empty.
        m = factory.createFlowModuleFromFlowConfig(new FlowConfig(flow(IN + inline + OUT, THROUGH_FILTER), p, new Validator()), p);
        assertEquals(0, p.size(), p.toString());
        assertEquals(S0, output(m, "out").getSchema());

        // a designer tool's flow
        Map<String, IBlockInstance> blocks = new LinkedHashMap<>();
        blocks.put("in", instance("StreamInput", "tupleSchema { " + FIELDS + " }"));
        // The literal 5L compares against the long field b.
        blocks.put("f", instance("Filter", "inputPort.name = in, outputPorts = [{name = hi, predicate = \"b < 5L\"}]"));
        blocks.put("out", instance("StreamOutput", null));
        m = factory.createFlowModuleFromIFlow(new DesignerFlow(blocks, edge("in", "f:in"), edge("f:hi", "out")), p);
        assertEquals(0, p.size(), p.toString());
        assertEquals(S0, output(m, "out").getSchema());
    }

    @Test
    void filterPredicateMustBeBoolOverKnownFields() {
        // Each case pairs a predicate with text its error must contain: string s is not boolean,
        // and zz is no field.
        for (String[] c : new String[][] {{"s", "not bool"}, {"zz > 1", "zz"}}) {
            List<FlowValidationProblem> errors = errors(flow(IN + String.format(FILTER, c[0]) + OUT, THROUGH_FILTER));
            assertEquals(1, errors.size(), errors.toString());
            assertEquals(ProblemType.BlockInstanceGenerateError, errors.get(0).getType());
            assertEquals("f", errors.get(0).getEntityName());
            assertTrue(errors.get(0).getDescription().contains(c[1]), errors.get(0).getDescription());
        }
    }

    @Test
    void defaultConversionsMakeTheUpstreamSchemaFitTheDownstreamOne() {
        String in = "in { blockID = StreamInput, configuration = \"tupleSchema.fields = [{name = a, sbType = int}, "
            + "{name = b, sbType = long}, {name = s, sbType = string}, {name = t, sbType = tuple, schema.fields = "
            + "[{name = x, sbType = int}, {name = y, sbType = int}]}]\" }\n";
        String out = "out { blockID = StreamOutput, configuration = \"tupleSchema.fields = [{name = a, sbType = double}, "
            + "{name = b, sbType = string}, {name = n, sbType = int}, {name = w, sbType = timestamp}, {name = t, sbType = "
            + "tuple, schema.fields = [{name = x, sbType = long}, {name = z, sbType = string}]}]\" }\n";
        // The output takes the downstream schema: a becomes double, b string, t.x long, and n, w
        // and t.z are added, while s and t.y are dropped.
        Map<String, CompleteDataType> types = types(output(valid(flow(in + out, "{from = in, to = out}")), "out").getSchema(), "");
        assertEquals(Map.of("a", t(DataType.DOUBLE), "b", t(DataType.STRING), "n", t(DataType.INT), "w", t(DataType.TIMESTAMP), "t.x",
            t(DataType.LONG), "t.z", t(DataType.STRING)), types);

        // A string cannot be converted to a timestamp, so the mismatch is reported at field s.
        List<FlowValidationProblem> errors = errors(flow(in + "out { blockID = StreamOutput, configuration = \"tupleSchema"
            + ".fields = [{name = s, sbType = timestamp}]\" }", "{from = in, to = out}"));
        assertEquals(ProblemType.BlockInstanceSchemaMismatch, errors.get(0).getType());
        assertEquals("s", errors.get(0).getLocation());
    }

    @Test
    void explicitTransformationsGiveTheSchemaTheyDescribe() {
        // ALL with prefix and suffix starts from p_a_q, p_b_q and p_s_q. The input transformations
        // make p_a_q a double, remove p_s_q, include len as a string and declare big. The
        // additional ones add sum as a + b (long), make big a string, remove p_b_q and declare w
        // as a tuple holding u, which gives the map expected below.
        String edge = "{from = in, to = out, inputTransformations { startFieldSet = ALL, fieldPrefix = p_, fieldSuffix = _q, "
            + "transformations = [{operation = REPLACE, fieldName = p_a_q, expression = \"double(a)\"}, "
            + "{operation = REMOVE, fieldName = p_s_q}, {operation = INCLUDE, fieldName = len, expression = \"s + 'x'\"}, "
            + "{operation = DECLARE, fieldName = big, expression = \"a > 3\"}] }, additionalTransformations = ["
            + "{operation = ADD, fieldName = sum, expression = \"a + b\"}, {operation = REPLACE, fieldName = big, "
            + "expression = \"string(a)\"}, {operation = REMOVE, fieldName = p_b_q}, {operation = DECLARE, fieldName = "
            + "w, expression = \"tuple(a AS u)\"}] }";
        Map<String, CompleteDataType> types = types(output(valid(flow(IN + OUT, edge)), "out").getSchema(), "");
        assertEquals(Map.of("p_a_q", t(DataType.DOUBLE), "len", t(DataType.STRING), "big", t(DataType.STRING), "sum",
            t(DataType.LONG), "w.u", t(DataType.INT)), types);

        // NONE starts from an empty field set, so only the included c, typed as b (long), remains.
        edge = "{from = in, to = out, inputTransformations { startFieldSet = NONE, transformations = [{operation = "
            + "INCLUDE, fieldName = c, expression = \"b\"}] } }";
        assertEquals(Map.of("c", t(DataType.LONG)), types(output(valid(flow(IN + OUT, edge)), "out").getSchema(), ""));

        // Replacing a field that does not exist is an edge error naming that field.
        edge = "{from = in, to = out, additionalTransformations = [{operation = REPLACE, fieldName = nope, expression = \"1\"}] }";
        List<FlowValidationProblem> errors = errors(flow(IN + OUT, edge));
        assertEquals(ProblemType.EdgeTransformGenerateError, errors.get(0).getType());
        assertTrue(errors.get(0).getDescription().contains("nope"), errors.get(0).getDescription());
    }

    @Test
    void twoEdgesIntoOnePortGoThroughAUnion() {
        // in's edge goes straight into the union, in2's through the conversion to the output's schema
        String in2 = "in2 { blockID = StreamInput, configuration = \"tupleSchema.fields = [{name = a, sbType = long}]\" }\n";
        String out = "out { blockID = StreamOutput, configuration = \"tupleSchema { " + FIELDS + " }\" }\n";
        String edges = "{from = in, to = out}, {from = in2, to = out}";
        FlowModule m = valid(flow(IN + in2 + out, edges));
        assertEquals(S0, output(m, "out").getSchema());
        // The generated application IR holds a union named after the output block.
        assertTrue(m.getEventFlowApplication().getAppIrXML().contains("union_for_out"));

        // with no conversion, the union's differing inputs are an error
        List<FlowValidationProblem> errors = errors(flow(IN + in2 + OUT, edges));
        assertEquals(ProblemType.BlockInstanceGenerateError, errors.get(0).getType());
        assertEquals("out", errors.get(0).getEntityName());
    }

    @Test
    void aStreamOutputFedFromAPortWithSeveralEdgesGetsAUnion() {
        // One port feeds two outputs, and each output gets its own union, named with its block
        // plus a trailing underscore.
        FlowModule m = valid(flow(IN + OUT + "out2 { blockID = StreamOutput }\n", "{from = in, to = out}, {from = in, to = out2}"));
        assertEquals(S0, output(m, "out").getSchema());
        assertEquals(S0, output(m, "out2").getSchema());
        String xml = m.getEventFlowApplication().getAppIrXML();
        assertTrue(xml.contains("union_for_out_") && xml.contains("union_for_out2_"), xml);
    }

    @Test
    void graphProblemsAreReported() {
        String f = String.format(FILTER, "a > 1");
        // In order: an unknown block ID, an edge to an unknown instance, a port address with three
        // parts, a duplicate edge, a cycle f → g → f, an empty flow, exported inputs naming an
        // unknown stream, an output and the same stream twice, an edge to a port the filter lacks,
        // and a StreamInput without a schema.
        Object[][] cases = {
            {flow(IN + "x { blockID = NoSuchBlock }\n", "{from = in, to = x}"), ProblemType.BlockUnknownID},
            {flow(IN + OUT, "{from = in, to = nobody}"), ProblemType.BlockInstanceUnknownID},
            {flow(IN + f + OUT, "{from = in, to = \"f:in:x\"}, {from = \"f:hi\", to = out}"), ProblemType.GraphError},
            {flow(IN + OUT, "{from = in, to = out}, {from = in, to = out}"), ProblemType.GraphError},
            {flow(IN + f + "g { blockID = Filter, configuration = \"\"\"inputPort.name = in, outputPorts = [{name = hi, "
                + "predicate = \"a > 1\"}]\"\"\" }\n", "{from = in, to = \"f:in\"}, {from = \"f:hi\", to = \"g:in\"}, "
                + "{from = \"g:hi\", to = \"f:in\"}"), ProblemType.GraphError},
            {flow("", ""), ProblemType.GraphError},
            {flow(IN + OUT, "{from = in, to = out}").withFallback(ConfigFactory.parseString(
                "exportedEndpoints.inputs = [{streamName = nope}]")), ProblemType.FlowInvalidMetaData},
            {flow(IN + OUT, "{from = in, to = out}").withFallback(ConfigFactory.parseString(
                "exportedEndpoints.inputs = [{streamName = out}]")), ProblemType.FlowInvalidMetaData},
            {flow(IN + OUT, "{from = in, to = out}").withFallback(ConfigFactory.parseString(
                "exportedEndpoints.inputs = [{streamName = in}, {streamName = in}]")), ProblemType.FlowInvalidMetaData},
            {flow(IN + f + OUT, "{from = in, to = \"f:in\"}, {from = in, to = \"f:nope\"}, {from = \"f:hi\", to = out}"),
                ProblemType.BlockInstanceGenerateError},
            {flow("in { blockID = StreamInput }\n" + OUT, "{from = in, to = out}"), ProblemType.BlockInstanceGenerateError},
        };
        for (Object[] c : cases) {
            List<ProblemType> types = errors((Config) c[0]).stream().map(e -> e.getType()).collect(Collectors.toList());
            // Only containment is checked, because one bad flow can raise further problems
            // alongside the expected one.
            assertTrue(types.contains(c[1]), c[0] + " -> " + types);
        }
    }

    @Test
    void unknownMetaDataTypeAndSbTypeAreSchemaErrors() {
        FlowValidationProblemList p = new FlowValidationProblemList();
        // The "typo" block set must give exactly one BlockInvalidMetaData error when loaded.
        BlockManagerTest.load(p, "typo");
        assertEquals(1, p.getErrorCount(), p.toString());
        assertEquals(ProblemType.BlockInvalidMetaData, p.getErrors().get(0).getType());

        String inline = String.format(FILTER, "a > 1").replace("blockID = Filter", "blockMetaData.metaDataType = OPERATR");
        for (Config c : new Config[] {flow(IN + inline + OUT, THROUGH_FILTER),
            flow(IN.replace("sbType = long", "sbType = float") + OUT, "{from = in, to = out}")}) {
            List<FlowValidationProblem> errors = errors(c);
            assertEquals(1, errors.size(), errors.toString());
            assertTrue(errors.get(0).getDescription().matches(".*(OPERATR|float).*"), errors.toString());
        }

        // inline metadata with no configuration schema
        IBlockInstance noSchema = new IBlockInstance() {
            public String getBlockID() { return null; }
            public String getLabel() { return null; }
            public String getDescription() { return null; }
            public String getConfiguration() { return null; }
            public IBlockMetaData getInlineBlockMetaData() {
                return new IOperatorBlockMetaData() {
                    public String getConfigurationSchema() { return null; }
                    public String getCustomOperatorProducerClass() { return "x"; }
                };
            }
        };
        p = new FlowValidationProblemList();
        // The designer flow holds only this block and no edges.
        assertNull(factory.createFlowModuleFromIFlow(new DesignerFlow(Map.of("f", noSchema)), p));
        assertTrue(p.getErrors().stream().anyMatch(e -> e.getType() == ProblemType.BlockInvalidConfigSchema), p.toString());
    }

    /**
     * With null inline metadata, the block ID alone names the block; a null configuration means
     * none is given.
     */
    static IBlockInstance instance(String blockID, String configuration) {
        return new IBlockInstance() {
            public String getBlockID() { return blockID; }
            public String getLabel() { return null; }
            public String getDescription() { return null; }
            public String getConfiguration() { return configuration; }
            public IBlockMetaData getInlineBlockMetaData() { return null; }
        };
    }

    /**
     * Both transformation getters return null, which the factory must take as no transformations.
     */
    static IEdge edge(String from, String to) {
        return new IEdge() {
            public String getFrom() { return from; }
            public String getTo() { return to; }
            public String getLabel() { return null; }
            public String getDescription() { return null; }
            public IInputTransformations getInputTransformations() { return null; }
            public IAdditionalTransformation[] getAdditionalTransformations() { return null; }
        };
    }

    /** A flow as a designer tool holds it. */
    record DesignerFlow(Map<String, IBlockInstance> blocks, IEdge... edges) implements IFlow {
        public IIdentification getIdentification() {
            return new IIdentification() {
                public String getUniqueID() { return "designed"; }
                public String getTitle() { return null; }
                public String getDescription() { return null; }
                public String getAuthor() { return null; }
                public ISearchMetaData getSearchMetaData() { return null; }
            };
        }
        public IExportedEndpoints getExportedEndpoints() { return null; }
        public Map<String, IBlockInstance> getBlockInstances() { return blocks; }
        public IEdge[] getEdges() { return edges; }
    }
}
