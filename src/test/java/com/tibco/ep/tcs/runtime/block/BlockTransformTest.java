/*
 * Tests the configuration transformations of DEPENDENT blocks, which evaluate expressions over an
 * instance's configuration to compute the configuration of its parent block. One BlockManager,
 * loaded once from three exprblocks folders, is shared by all tests. validate() parses a small
 * flow, puts a child BlockManager over the shared one, validates blocks and then instances, and
 * returns each instance's resulting state. The last test drives BlockConfigConverter and
 * BlockConfigExprEval directly, without a flow.
 */
package com.tibco.ep.tcs.runtime.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaNavigator;
import com.tibco.ep.dtm.configuration.hocon.schema.SchemaReference;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.ProblemType;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.TCSRuntimeException;
import com.tibco.ep.tcs.runtime.config.FlowConfig;
import com.tibco.ep.tcs.runtime.engine.BlockInstance;
import com.tibco.ep.tcs.runtime.engine.BlockInstanceManager;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/** Block configuration transformations: DEPENDENT blocks of src/test/resources/exprblocks evaluated as a flow validates them. */
public class BlockTransformTest {

    /**
     * Problems from the one-time load. Only the first test checks that they hold no errors; the
     * other tests assume the load was clean.
     */
    private static final FlowValidationProblemList LOAD_PROBLEMS = new FlowValidationProblemList();
    private static BlockManager mgr;

    @BeforeAll
    static void load() {
        // Same steps as BlockManagerTest.load, except that validate runs even if loading already
        // reported errors.
        mgr = new BlockManager(BlockManagerTest.loader("/exprblocks/", "derived", "params", "rows"));
        mgr.addBuiltins(LOAD_PROBLEMS);
        mgr.addAllFromStandardLocation(LOAD_PROBLEMS);
        mgr.validate(LOAD_PROBLEMS);
    }

    /** Validates a flow of these block instances as FlowModule does; the state of each instance by its ID. */
    private static Map<String, BlockMetaData.BlockInstanceState> validate(String instances, String edges,
            FlowValidationProblemList problems) {
        // The instance and edge fragments are wrapped into a whole flow with ID "f". That ID
        // reappears as the "f-" prefix of problem entity names and in the "p@f" parameter.
        Config flow = ConfigFactory.parseString(
                "identification { uniqueID = f }, blockInstances { " + instances + " }, edges = [" + edges + "]");
        FlowConfig flowConfig = new FlowConfig(flow, problems, mgr.getSchemaValidator());
        // Blocks declared inline in this flow go to the child manager over the shared one. It is
        // validated before the instances, whose states depend on their block's metadata.
        BlockManager child = new BlockManager(mgr);
        BlockInstanceManager instanceMgr = new BlockInstanceManager(child, flowConfig);
        child.validate(problems);
        instanceMgr.validate(problems);
        Map<String, BlockMetaData.BlockInstanceState> states = new HashMap<>();
        // Keyed by toString, which the tests look up as the bare instance ID such as "in" or "p".
        for (BlockInstance bi : instanceMgr.getInstances()) {
            states.put(bi.toString(), bi.getInstanceState());
        }
        return states;
    }

    /**
     * Builds an instance with inline DEPENDENT metadata, whose single transformation computes
     * StreamInput's tupleSchema from the given expression. The triple quotes let the expression
     * contain quotes and parentheses.
     */
    private static String inlineDerived(String id, String expression) {
        return id + " { configuration = \"field = a\", blockMetaData { metaDataType = DEPENDENT, dependent { "
                + "configurationSchema = \"classpath:/exprblocks/Expr.schema\", parentBlockID = StreamInput, "
                + "parentConfigurationTransformations = [{ fieldName = tupleSchema, expression = \"\"\"" + expression
                + "\"\"\" }] } } }\n";
    }

    /**
     * Flattens the list of name/value objects in operatorParameters into a map that keeps the
     * list's order.
     */
    private static Map<String, String> operatorParameters(BlockMetaData.BlockInstanceState state) {
        Map<String, String> params = new LinkedHashMap<>();
        state.getBlockInstanceConfig().getConfigList("operatorParameters")
                .forEach(p -> params.put(p.getString("name"), p.getString("value")));
        return params;
    }

    @Test
    public void dependentBlockBuildsItsParentFromComputedConfiguration() {
        assertEquals(0, LOAD_PROBLEMS.getErrorCount(), LOAD_PROBLEMS::toString);
        FlowValidationProblemList problems = new FlowValidationProblemList();
        // The Derived block turns "field = price" into the parent's tuple schema, a single int
        // field named price.
        BlockMetaData.BlockInstanceState state = validate(
                "in { blockID = exprtest.Derived, configuration = \"field = price\" }, out { blockID = StreamOutput }",
                "{ from = in, to = out }", problems).get("in");
        assertEquals(0, problems.getErrorCount(), problems::toString);
        // The stream port exists only because the parent StreamInput configuration was computed
        // successfully.
        assertNotNull(state.getOutputPorts().get(StreamInputBlockMetaData.STREAM_PORT_NAME));
        Config field = state.getBlockInstanceConfig().getConfigList("tupleSchema.fields").get(0);
        assertEquals("price", field.getString("name"));
        assertEquals("int", field.getString("sbType"));
    }

    @Test
    public void badTransformationsAreProblems() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        // Three faults: "path" reads a key that is not in the configuration, "syntax" is an
        // unfinished expression, and "schema" yields the number 5 where a tuple schema is
        // required.
        Map<String, BlockMetaData.BlockInstanceState> states = validate(inlineDerived("path", "theConfiguration().nosuch")
                + inlineDerived("syntax", "tuple(theConfiguration().field AS") + inlineDerived("schema", "5"), "", problems);
        Map<String, List<FlowValidationProblem>> byBlock = problems.getErrors().stream()
                .collect(Collectors.groupingBy(FlowValidationProblem::getEntityName));
        // Problem entity names are the flow ID and the instance ID joined by "-".
        assertEquals(Set.of("f-path", "f-syntax", "f-schema"), byBlock.keySet(), problems::toString);
        byBlock.values().forEach(l -> l.forEach(p -> assertEquals(ProblemType.BlockInvalidTransform, p.getType())));
        assertEquals(1, byBlock.get("f-path").size());
        assertTrue(byBlock.get("f-path").get(0).getDescription().contains("nosuch"));
        // The wrong type in "schema" gives more than one error, and the first one carries the
        // generic incomplete-transforms message.
        assertEquals(BlockMessageBundle.BLOCK_INCOMPLETE_TRANSFORMS, byBlock.get("f-schema").get(0).getDescription());
        assertTrue(byBlock.get("f-schema").size() > 1);
        // Every instance whose transformation failed ends up with a null state.
        states.values().forEach(s -> assertNull(s));
    }

    @Test
    public void builtinFunctionsFillOperatorParameters() {
        // The configuration covers nested values, 3000000000 (more than an int holds), a double,
        // memory sizes, a list of sizes, an inline tuple schema and a named one.
        String config = "nested { n = 40, list = [1, 2] }, big = 3000000000, ratio = 1.25, size = 64k, sizes = [1k, 2k], "
                + "tupleSchema { fields = [{ name = price, sbType = double }] }, namedSchema = exprblocks.Trade";
        FlowValidationProblemList problems = new FlowValidationProblemList();
        Map<String, BlockMetaData.BlockInstanceState> states = validate("p { blockID = exprtest.Params, configuration = \"\"\""
                + config + "\"\"\" }, r1 { blockID = exprtest.Rows, configuration = \"rows = [{p = a}, {q = 1}, {p = b}]\" }, "
                + "r2 { blockID = exprtest.Rows, configuration = \"rows = [{p = a}], column = 2\" }", "", problems);
        Map<String, String> params = operatorParameters(states.get("p"));
        assertEquals("42", params.get("sum"));
        // 3000000000 + 1 = 3000000001 needs a long, so the evaluation must not truncate to int.
        assertEquals("3000000001", params.get("big"));
        assertEquals("2.5", params.get("ratio"));
        // The expected size is 65536 + 2048 = 67584.
        assertEquals(String.valueOf(64 * 1024 + 2048), params.get("size"));
        assertEquals("true", params.get("missing"));
        // The text parameter is parsed back as HOCON and compared by value, because its exact
        // formatting is not fixed.
        assertEquals(ConfigFactory.parseString(config).getDouble("ratio"),
                ConfigFactory.parseString(params.get("text")).getDouble("ratio"));
        assertEquals("p@f", params.get("where"));
        assertTrue(params.get("inline").contains("price"), params.get("inline"));
        assertTrue(params.get("named").contains("symbol") && params.get("named").contains("qty"), params.get("named"));
        // Of r1's three rows only those holding p produce entries, keyed by row position 0 and 2;
        // the middle row {q = 1} adds nothing.
        assertEquals(Map.of("x-col1.0", "a", "x-col1.2", "b"), operatorParameters(states.get("r1")));
        // r2 asks for column 2, which is rejected. Its state is null, and this is the only error
        // in the flow.
        assertNull(states.get("r2"));
        assertEquals(1, problems.getErrorCount(), problems::toString);
        assertEquals(ProblemType.BlockInvalidTransform, problems.getError(0).getType());
        assertTrue(problems.getError(0).getDescription().contains("invalid column 2"), problems::toString);
    }

    /**
     * Maps each field name to its complete data type, recursing into tuple fields so that nested
     * schemas compare as plain maps.
     */
    private static Map<String, Object> types(Schema schema) {
        Map<String, Object> types = new HashMap<>();
        for (Schema.Field f : schema.getFields()) {
            types.put(f.getName(), f.getDataType() == DataType.TUPLE ? types(f.getSchema()) : f.getCompleteDataType());
        }
        return types;
    }

    @Test
    public void converterTypesConfigurationForExpressions() throws Exception {
        Config c = ConfigFactory.parseString("field = x, nested { list = [1] }, weights = [1, 2.5]");
        SchemaNavigator nav = new SchemaNavigator(new SchemaReference("classpath:/exprblocks/Expr.schema"), new Validator(), null);
        // The resulting schema covers the keys in c plus every path the expressions refer to,
        // typed from Expr.schema. That is why n, ascending, rows and basePath appear although c
        // lacks them, and why weights [1, 2.5] becomes a list of double.
        BlockConfigConverter conv = new BlockConfigConverter(nav, c, Set.of("theConfiguration().nested.n + 1",
                "theConfiguration().tupleSchema", "theConfiguration().ascending", "theConfiguration().rows[0].q",
                "theConfiguration().basePath"));
        CompleteDataType integer = CompleteDataType.forSimpleType(DataType.INT);
        assertEquals(Map.of("field", CompleteDataType.forString(), "tupleSchema", Map.of(), "nested",
                Map.of("list", CompleteDataType.forList(integer), "n", integer), "ascending",
                CompleteDataType.forSimpleType(DataType.BOOL), "rows", CompleteDataType.forList(CompleteDataType
                        .forTuple(new Schema(null, Schema.createField(DataType.INT, "q")))), "basePath",
                CompleteDataType.forString(), "weights", CompleteDataType.forList(CompleteDataType.forSimpleType(DataType.DOUBLE))),
                types(conv.getEventFlowTupleSchema()));
        BlockConfigExprEval eval = new BlockConfigExprEval(new FlowElementInfo("f", "e", null, null), c, conv);
        // n is absent from c, so n + 1 evaluates to null instead of failing.
        assertNull(eval.evaluate("theConfiguration().nested.n + 1"));
        // The absent n appears as an explicit null inside the returned object.
        assertEquals(ConfigFactory.parseString("list = [1], n = null").root(), eval.evaluate("theConfiguration().nested"));
        // The integer 1 in weights comes back widened to 1.0 to match the list's double type.
        assertEquals(ConfigFactory.parseString("w = [1.0, 2.5]").getValue("w"), eval.evaluate("theConfiguration().weights"));
        try {
            // Index 3 of a one-element list fails with TCSRuntimeException carrying the generic
            // evaluation-error message.
            eval.evaluate("theConfiguration().nested.list[3]");
            throw new AssertionError("index out of range evaluated");
        } catch (TCSRuntimeException e) {
            assertEquals(BlockMessageBundle.BLOCK_CONFIG_EVAL_ERROR, e.getMessage());
        }
    }
}
