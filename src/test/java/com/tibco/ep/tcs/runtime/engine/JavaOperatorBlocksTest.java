/*
 * Typechecks flows whose blocks run Java classes nested in TestOperators: Java operators, generic
 * input and output adapters, error input and output blocks, and operator blocks added by a class
 * loader. setUp makes one server environment in a temporary directory and one factory whose init
 * must report nothing, so it must run before any helper that builds a factory. Each test assembles
 * HOCON flow text from snippets (IN, OUT, FIELDS and flow from FlowTypecheckTest, plus java and
 * adapter here). It then checks the output schema of a valid module, or groups the validation
 * problems by entity name and matches their text.
 */
package com.tibco.ep.tcs.runtime.engine;

import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.FIELDS;
import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.IN;
import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.OUT;
import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.flow;
import static com.tibco.ep.tcs.runtime.engine.FlowTypecheckTest.valid;
import static org.junit.jupiter.api.Assertions.*;

import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.ProblemType;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.block.BlockManagerTest;
import com.tibco.ep.tcs.runtime.block.BlockMessageBundle;
import com.typesafe.config.Config;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Blocks that run Java code (Java operators, generic adapters, error blocks, custom producers) through FlowFactory. */
class JavaOperatorBlocksTest {
    /**
     * The trailing '$' gives the binary-name prefix for classes nested in TestOperators, so
     * appending "Doubler" yields a class name the loader can resolve.
     */
    static final String OPS = "com.tibco.ep.tcs.runtime.engine.TestOperators$";
    static SBServerEnvironment env;
    static FlowFactory factory;

    @BeforeAll
    static void setUp(@TempDir Path dir) throws Exception {
        env = new SBServerEnvironment("test", dir);
        // The factory is built after env because factory(ClassLoader) passes env to FlowFactory.
        factory = factory(JavaOperatorBlocksTest.class.getClassLoader());
    }

    /** A factory over the loader; its init must report no problem. */
    static FlowFactory factory(ClassLoader loader) {
        FlowFactory f = new FlowFactory(env, loader);
        // init reports into this list, and the list's text becomes the assertion message, so a
        // failing setup shows every problem.
        FlowValidationProblemList p = new FlowValidationProblemList();
        f.init(p);
        assertEquals(0, p.size(), p.toString());
        return f;
    }

    /** Error descriptions by entity name. */
    static Map<String, String> errors(Config flow) {
        // The merge function joins several problems on one entity with a newline instead of
        // throwing on the duplicate key. TreeMap sorts the names, so a keySet compares in a fixed
        // order; uppercase sorts first, e.g. "GenericInputAdapter" before "badStore".
        return FlowTypecheckTest.errors(factory, flow).stream().collect(Collectors.toMap(FlowValidationProblem::getEntityName,
            FlowValidationProblem::getDescription, (a, b) -> a + "\n" + b, TreeMap::new));
    }

    static String fieldNames(Schema s) {
        // Each field renders as "name type", joined by ", ", e.g. "a int, b long, s string".
        return Arrays.stream(s.getFields()).map(f -> f.getName() + " " + f.getDataType().getName())
            .collect(Collectors.joining(", "));
    }

    static String java(String field) {
        // Block j of blockID Java runs TestOperators$Doubler on the unquoted field name, with port
        // in and port out both numbered 1. Its configuration is a triple-quoted HOCON string, so
        // the inner quotes need no escaping.
        return "j { blockID = Java, configuration = \"\"\"inputPorts = [{name = in, portNumber = 1}], outputPorts = [{name = out, portNumber = 1}], "
            + "operatorParameters = [{name = javaclass, value = \"" + OPS + "Doubler\"}, {name = field, value = " + field
            + "}]\"\"\" }\n";
    }

    static String adapter(String id, String block, String params, String ports) {
        // The ports text is spliced in raw after adapterParameters, so a caller can pass an empty
        // list or omit a port's number.
        return id + " { blockID = " + block + ", configuration = \"\"\"adapterParameters = [" + params + "], " + ports + "\"\"\" }\n";
    }

    @Test
    void javaOperatorTypecheckSetsTheOutputSchemas() {
        FlowModule m = valid(factory, flow(IN + java("a") + OUT, "{from = in, to = \"j:in\"}, {from = \"j:out\", to = out}"));
        // The output is the input schema plus a2 int for the doubled field a.
        assertEquals("a int, b long, s string, a2 int", fieldNames(FlowTypecheckTest.output(m, "out").getSchema()));

        // Doubling the string field s must put exactly one problem on j, and no follow-on problem
        // on the edges or on out.
        Map<String, String> errors = errors(flow(IN + java("s") + OUT,
            "{from = in, to = \"j:in\"}, {from = \"j:out\", to = out}"));
        assertEquals(List.of("j"), List.copyOf(errors.keySet()), errors::toString);
        assertTrue(errors.get("j").contains("s is not an int"), errors::toString);
    }

    @Test
    void portsWithoutNameOrNumberAreSchemaProblemsOnTheirBlock() {
        String edges = "{from = in, to = \"j:in\"}, {from = \"j:out\", to = out}";
        // FlowTypecheckTest's filter template is renamed from f to j so that every case reports on
        // the same entity.
        String filter = String.format(FlowTypecheckTest.FILTER, "a > 1").replace("f {", "j {");
        // Each case pairs a block with its edges: ports missing portNumber or name, an adapter
        // port without a number, a filter output without a name, and a filter without
        // inputPort.name whose edge therefore targets plain j.
        for (String[] c : new String[][] {{java("a").replace("{name = in, portNumber = 1}", "{name = in}"), edges},
            {java("a").replace("{name = out, portNumber = 1}", "{name = out}"), edges},
            {java("a").replace("{name = in, portNumber = 1}", "{portNumber = 1}"), edges},
            {adapter("j", "GenericOutputAdapter", "", "inputPorts = [{name = in}]"), "{from = in, to = \"j:in\"}"},
            {filter.replace("{name = hi, ", "{"), "{from = in, to = \"j:in\"}"},
            {filter.replace("inputPort.name = in, ", ""), "{from = in, to = j}, {from = \"j:hi\", to = out}"}}) {
            List<FlowValidationProblem> errors = FlowTypecheckTest.errors(factory, flow(IN + c[0] + OUT, c[1]));
            // anyMatch lets a case raise further problems, as long as one of them is an invalid
            // config on j.
            assertTrue(errors.stream().anyMatch(e -> e.getType() == ProblemType.BlockInstanceInvalidConfig
                && e.getEntityName().equals("j")), c[0] + " -> " + errors);
        }
    }

    @Test
    void anOutputPortPastTheOperatorsOutputsIsATypecheckError() {
        // The output port is renumbered to 2, past the operator's single output, while the edge
        // still uses the name out.
        Map<String, String> errors = errors(flow(IN + java("a").replace("{name = out, portNumber = 1}",
            "{name = out, portNumber = 2}") + OUT, "{from = in, to = \"j:in\"}, {from = \"j:out\", to = out}"));
        assertEquals(List.of("j"), List.copyOf(errors.keySet()), errors::toString);
        assertTrue(errors.get("j").contains("output port 2"), errors::toString);
    }

    @Test
    void genericAdaptersTakeTheirKindFromTheClass() {
        // %s is filled with the simple name of a TestOperators nested class.
        String jc = "{name = javaclass, value = \"" + OPS + "%s\"}";
        // src (a GenericInputAdapter running Source) feeds out, and in feeds sink (a
        // GenericOutputAdapter running Sink with storage-method memory).
        Config good = flow(adapter("src", "GenericInputAdapter", String.format(jc, "Source"), "outputPorts = [{name = out, portNumber = 1}]")
            + IN + adapter("sink", "GenericOutputAdapter", String.format(jc, "Sink") + ", {name = storage-method, value = "
                + "memory}", "inputPorts = [{name = in, portNumber = 1}]") + OUT,
            "{from = \"src:out\", to = out}, {from = in, to = \"sink:in\"}");
        FlowModule m = valid(factory, good);
        assertEquals("n int", fieldNames(FlowTypecheckTest.output(m, "out").getSchema()));
        // The generated IR XML must mark src as an inputadapter and sink as an outputadapter.
        String xml = m.getEventFlowApplication().getAppIrXML();
        assertTrue(xml.contains("<operator name=\"src\" type=\"inputadapter\">")
            && xml.contains("<operator name=\"sink\" type=\"outputadapter\">"), xml);

        // Four broken input adapters with no edges: no javaclass, an unloadable class, an unknown
        // storage method, and no output ports.
        Map<String, String> errors = errors(flow(adapter("noClass", "GenericInputAdapter", "", "outputPorts = [{name = o, portNumber = 1}]")
            + adapter("unknown", "GenericInputAdapter", String.format(jc, "Nope"), "outputPorts = [{name = o, portNumber = 1}]")
            + adapter("badStore", "GenericInputAdapter", String.format(jc, "Source") + ", {name = storage-method, value = "
                + "flash}", "outputPorts = [{name = o, portNumber = 1}]")
            + adapter("noPorts", "GenericInputAdapter", String.format(jc, "Source"), "outputPorts = []"), ""));
        // noPorts reports its too-few-ports problem under the block type name GenericInputAdapter,
        // not under its own id, so noPorts never appears as a key.
        assertEquals(List.of("GenericInputAdapter", "badStore", "noClass", "unknown"), List.copyOf(errors.keySet()),
            errors::toString);
        assertTrue(errors.get("noClass").contains(BlockMessageBundle.BLOCK_IO_MISSING_JAVA_CLASS), errors::toString);
        assertTrue(errors.get("unknown").contains(MessageFormat.format(BlockMessageBundle.BLOCK_IO_UNKNOWN_JAVA_CLASS,
            OPS + "Nope")), errors::toString);
        assertTrue(errors.get("badStore").contains("unknown storage method 'flash'"), errors::toString);
        // The expected message is formatted with the block type, 0 ports found, the output port
        // type and 1 port required.
        assertEquals(MessageFormat.format(BlockMessageBundle.BLOCK_TOO_FEW_PORTS, "GenericInputAdapter", 0,
            BlockMessageBundle.PORT_OUTPUT_TYPE, 1), errors.get("GenericInputAdapter"));
    }

    @Test
    void errorInputFeedsErrorOutput() {
        // %s sets whether the Trade output port is required; the port matches the original tuple
        // schema FIELDS.
        String errIn = "err { blockID = ErrorInput, configuration = \"outputPorts.Trade { required = %s, "
            + "matchesOriginalTupleSchema { " + FIELDS + " } }\" }\n";
        // Trade feeds out, and the implicit DefaultOutput port feeds the ErrorOutput block eo.
        FlowModule m = valid(factory, flow(String.format(errIn, true) + OUT + "eo { blockID = ErrorOutput }\n",
            "{from = \"err:Trade\", to = out}, {from = \"err:DefaultOutput\", to = eo}"));
        Schema enriched = FlowTypecheckTest.output(m, "out").getSchema();
        // The enriched error tuple has these ten fields in this order, so originalTuple is at
        // index 5.
        assertEquals("engineName string, errorMessage string, flowUniqueID string, inputPortName string, nodeName string, "
            + "originalTuple tuple, originatingElementDescription string, originatingElementID string, "
            + "originatingElementLabel string, when timestamp", fieldNames(enriched));
        // The nested originalTuple field carries FieldTypecheckTest's S0, the schema FIELDS
        // describes.
        assertEquals(FlowTypecheckTest.S0, enriched.getFields()[5].getSchema());

        String optional = String.format(errIn, false);
        // Two ErrorInput blocks with required = false both route their DefaultOutput to out.
        Map<String, String> errors = errors(flow(optional + optional.replace("err {", "err2 {") + OUT,
            "{from = \"err:DefaultOutput\", to = out}, {from = \"err2:DefaultOutput\", to = out}"));
        assertEquals(1, errors.size(), errors::toString);
        // Exactly one block gets the too-many-error-streams problem; forEach checks the message
        // against whichever id reported it.
        errors.forEach((id, text) -> assertEquals(
            MessageFormat.format(EngineMessageBundle.BLOCK_INSTANCE_TOO_MANY_ERROR_STREAMS, id), text));

        // Feeding an ErrorOutput an ordinary stream puts the problem on a derived entity,
        // eo_diminisher, rather than on eo.
        errors = errors(flow(IN + "eo { blockID = ErrorOutput }\n", "{from = in, to = eo}"));
        assertEquals(List.of("eo_diminisher"), List.copyOf(errors.keySet()), errors::toString);
        assertTrue(errors.get("eo_diminisher").contains(BlockMessageBundle.ERROR_DIMINISHER_INVALID_INPUT_SCHEMA), errors::toString);
    }

    @Test
    void anErrorInputMatchSchemaNamingAMissingSchemaIsAProblem() {
        Map<String, String> errors = errors(flow("err { blockID = ErrorInput, configuration = "
            + "\"outputPorts.Trade.matchesOriginalTupleSchema = a.b.Missing\" }\n" + OUT, "{from = \"err:Trade\", to = out}"));
        // The problem is keyed by the missing schema's name, and its text gives the resource path
        // with dots turned into slashes. getOrDefault makes an absent key fail the assertion
        // rather than throw.
        assertTrue(errors.getOrDefault("a.b.Missing", "").contains("a/b/Missing.conf"), errors::toString);
    }

    @Test
    void customOperatorProducers() {
        // A factory whose loader adds the doubler definition under /opblocks/ exposes blockID
        // Doubler; field index 3 is the added int field.
        FlowModule m = valid(factory(BlockManagerTest.loader("/opblocks/", "doubler")), flow(IN + java("a").replace("blockID = Java", "blockID = Doubler") + OUT,
            "{from = in, to = \"j:in\"}, {from = \"j:out\", to = out}"));
        assertEquals(DataType.INT, FlowTypecheckTest.output(m, "out").getSchema().getFields()[3].getDataType());

        // The loader adds three faulty producer definitions; this factory's init is expected to
        // report problems, so it is not built with factory(ClassLoader).
        FlowFactory bad = new FlowFactory(env, BlockManagerTest.loader("/opblocks/", "unknown", "notProducer", "refusing"));
        FlowValidationProblemList p = new FlowValidationProblemList();
        bad.init(p);
        // toMap has no merge function here, so a block reported twice would throw
        // IllegalStateException and fail the test.
        Map<String, ProblemType> types = p.getErrors().stream().collect(Collectors.toMap(
            FlowValidationProblem::getEntityName, FlowValidationProblem::getType));
        // All three definitions are rejected with the same problem type, keyed by their block
        // names.
        assertEquals(Map.of("Unknown", ProblemType.BlockInvalidConverterClass, "NotProducer",
            ProblemType.BlockInvalidConverterClass, "Refusing", ProblemType.BlockInvalidConverterClass), types,
            p::toString);
    }
}
