/*
 * Tests FlowConfig, which reads flow HOCON into typed configuration objects and records a problem
 * for every schema violation. Errors name the config path and source line, and unknown keys only
 * produce warnings. Each test also checks a round trip through toHOCON, for whole flows and for
 * standalone block metadata. A single Validator, built on the test class loader, is shared by all
 * reads in the class.
 */
package com.tibco.ep.tcs.runtime.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

public class FlowConfigTest {

    /**
     * Schema lookups go through the test class loader.
     */
    private final Validator validator = new Validator(getClass().getClassLoader());

    private FlowConfig read(Config config, FlowValidationProblemList problems) {
        return new FlowConfig(config, problems, validator);
    }

    /** Location (config path and source line) of each problem, by severity and path. */
    private static Map<String, String> byPath(List<FlowValidationProblem> problems) {
        // The key is the location with its " (...)" suffix removed, so "identification.title
        // (String: 1)" becomes "identification.title". The TreeMap sorts the keys, and a repeated
        // path keeps its last location.
        Map<String, String> map = new TreeMap<>();
        problems.forEach(p -> map.put(p.getLocation().replaceAll(" \\(.*", ""), p.getLocation()));
        return map;
    }

    @Test
    public void flowBecomesAFlowConfig() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        // trades.conf is a valid test flow, so reading it must produce no problems at all.
        FlowConfig flow = read(ConfigFactory.parseResources("flows/trades.conf"), problems);
        assertTrue(problems.isEmpty(), problems::toString);
        assertEquals("test.Trades", flow.getIdentification().getUniqueID());
        assertEquals(List.of("a", "b"), flow.getIdentification().getSearchMetaData().getKeywords());
        assertEquals(Set.of("in", "big", "out"), flow.getBlockInstances().keySet());
        assertEquals("tupleSchema = a.b.Trade", flow.getBlockInstances().get("in").getConfiguration());
        assertTrue(flow.getBlockInstances().get("out").getBlockMetaData() instanceof StreamOutputBlockMetaDataConfig);
        // The second edge, which starts at port big of block big and has both kinds of
        // transformation.
        EdgeConfig edge = flow.getEdges().get(1);
        assertEquals("big:big", edge.getFrom());
        assertEquals(IInputTransformations.StartFieldSetType.NONE, edge.getInputTransformations().getStartFieldSet());
        assertEquals(IInputTransformation.OperationType.INCLUDE,
                edge.getInputTransformations().getTransformations().get(0).getOperation());
        assertEquals(IAdditionalTransformation.OperationType.ADD, edge.getAdditionalTransformations().get(0).getOperation());
        assertFalse(flow.getExportedEndpoints().getInputs().get(0).isRequired());
        assertEquals("out", flow.getExportedEndpoints().getOutputs().get(0).getStreamName());
        // search metadata copied from an interface source takes more categories and keywords
        SearchMetaDataConfig search = new SearchMetaDataConfig(new ISearchMetaData() {
            public String getPrimaryCategory() { return "p"; }
            public String[] getSecondaryCategories() { return new String[] { "s" }; }
            public String[] getKeywords() { return new String[] { "k" }; }
        }).addSecondaryCategory("t").addKeyword("l");
        assertEquals(List.of("s", "t"), search.getSecondaryCategories());
        assertEquals(List.of("k", "l"), search.getKeywords());
    }

    @Test
    public void schemaErrorsNameTheirPathAndUnknownKeysOnlyWarn() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        // Faults in order: a numeric title, an edge without "to", operator metadata lacking
        // customOperatorProducerClass, inputs that are not a list, no uniqueID, and the unknown
        // key colour.
        FlowConfig flow = read(ConfigFactory.parseString("identification { title = 5 }\n"
                + "edges = [ { from = a } ]\n"
                + "blockInstances { x { blockMetaData { metaDataType = OPERATOR, operator { configurationSchema = s } } } }\n"
                + "exportedEndpoints.inputs = in\n"
                + "colour = red"), problems);
        assertEquals(List.of("blockInstances.x.blockMetaData.operator.customOperatorProducerClass", "edges[0].to",
                "exportedEndpoints.inputs", "identification.title", "identification.uniqueID"),
                List.copyOf(byPath(problems.getErrors()).keySet()), problems::toString);
        assertEquals("identification.title (String: 1)", byPath(problems.getErrors()).get("identification.title"));
        assertTrue(problems.getErrors().stream().allMatch(p -> p.getType() == FlowValidationProblem.ProblemType.FlowInvalidMetaData
                && "[unknown]".equals(p.getEntityName())));
        assertEquals(List.of("colour"), List.copyOf(byPath(problems.getWarnings()).keySet()));
        // Identification that fails validation is left null.
        assertNull(flow.getIdentification());

        problems = new FlowValidationProblemList();
        flow = read(ConfigFactory.parseString("identification.uniqueID = f, colour = red"), problems);
        assertEquals(0, problems.getErrorCount());
        // Once uniqueID is valid, the warning about the unknown key carries the flow ID as its
        // entity.
        assertEquals("f", problems.getWarning(0).getEntityName());
        assertEquals("f", flow.getIdentification().getUniqueID());
    }

    @Test
    public void configObjectsGoToHOCONAndBack() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        FlowConfig flow = read(ConfigFactory.parseResources("flows/trades.conf"), problems);
        Config hocon = flow.toHOCON();
        // Both reads add to the same problem list, so the isEmpty check below covers the original
        // read and the reread.
        FlowConfig back = read(hocon, problems);
        assertTrue(problems.isEmpty(), problems::toString);
        // Equal HOCON after a second round trip shows that the conversion is stable.
        assertEquals(hocon, back.toHOCON());
        assertEquals("price > 100.0", ConfigFactory.parseString(back.getBlockInstances().get("big").getConfiguration())
                .getConfigList("outputPorts").get(0).getString("predicate"));
        assertEquals("p_", back.getEdges().get(1).getInputTransformations().getFieldPrefix());

        Config meta = ConfigFactory.parseString("identification.uniqueID = C, metaDataType = CALL_FLOW\n"
                + "callFlow { configurationSchema = \"/s.schema\", fullyQualifiedFlowResourceName = a.F\n"
                + " inputPorts { p { streamName = in, required = false } }, outputPorts { q { streamName = out } }\n"
                + " substitutionVariableTransformations = [ { fieldName = v, expression = \"1 + 2\" } ] }");
        // Block metadata read on its own. The given ID is used as the entity name for any
        // problems.
        BlockMetaDataConfig config = BlockMetaDataConfig.makeBlockMetaDataConfig(meta, "C", problems, validator);
        assertTrue(problems.isEmpty(), problems::toString);
        Config metaHocon = BlockMetaDataConfig.toHOCON(config);
        // The one-argument overload takes no problem list or validator, and reads the HOCON that
        // toHOCON produced.
        CallFlowBlockMetaDataConfig metaBack = (CallFlowBlockMetaDataConfig) BlockMetaDataConfig
                .makeBlockMetaDataConfig(metaHocon);
        assertEquals(metaHocon, BlockMetaDataConfig.toHOCON(metaBack));
        assertEquals("a.F", metaBack.getFullyQualifiedFlowResourceName());
        assertEquals("1 + 2", metaBack.getSubstitutionVariableTransformations().get(0).getExpression());
        assertFalse(metaBack.getInputPorts().get("p").isRequired());
    }
}
