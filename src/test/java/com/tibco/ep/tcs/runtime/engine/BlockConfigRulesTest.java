/*
 * Loads the test blocks of "user2", builds a FlowConfig with six instances of block Sized, and
 * validates them with BlockInstanceManager. Values that cannot be read, and schema errors inside a
 * configuration, must become BlockInstanceInvalidConfig errors that leave the instance without
 * state. An unknown key only warns. Valid instances get an instance state whose configuration
 * fills in defaults and reads size units.
 */
package com.tibco.ep.tcs.runtime.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.streambase.sb.ir.OperatorIr;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.tibco.ep.tcs.runtime.block.BlockManager;
import com.tibco.ep.tcs.runtime.block.BlockManagerTest;
import com.tibco.ep.tcs.runtime.config.DataInputPortConfig;
import com.tibco.ep.tcs.runtime.config.DataOutputPortConfig;
import com.tibco.ep.tcs.runtime.config.FlowConfig;
import com.tibco.ep.tcs.runtime.config.ICustomOperatorProducer;
import com.tibco.ep.tcs.runtime.config.TupleSchemaFactory;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/** Block instance configurations checked against a block's schema (test block Sized, blockschemas/Sized.schema). */
public class BlockConfigRulesTest {

    /** The producer of the test block: it accepts its schema and has no ports. */
    public static class SizedProducer implements ICustomOperatorProducer {
        /**
         * The match is on the exact classpath schema name, so this producer serves only the Sized
         * block.
         */
        public boolean canProcessConfigurationsFor(String schema) {
            return "/blockschemas/Sized.schema".equals(schema);
        }

        /**
         * Accepts everything, so every problem the test sees comes from the schema check.
         */
        public void validate(Config config, FlowValidationProblemList problems) {
        }

        public String getOperatorIRType(Config config) {
            return "java";
        }

        public void configureOperatorIR(OperatorIr ir, Config config) {
        }

        /**
         * With no ports, the instances need no edges to validate.
         */
        public Map<String, DataInputPortConfig> getInputPorts(Config config, TupleSchemaFactory factory,
                FlowValidationProblemList problems) {
            return Map.of();
        }

        public Map<String, DataOutputPortConfig> getOutputPorts(Config config) {
            return Map.of();
        }
    }

    @Test
    public void instanceConfigurationsAreCheckedAgainstTheBlockSchema() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        BlockManager mgr = BlockManagerTest.load(problems, "user2");
        // Each configuration is itself a HOCON string inside the flow; "defaulted" has none, so
        // its size must come from the schema's default.
        Config flow = ConfigFactory.parseString("identification.uniqueID = rules\n"
                + "blockInstances {\n"
                + " suffixed { blockID = Sized, configuration = \"size = 10 MB\" }\n"
                + " plain { blockID = Sized, configuration = \"size = 2048\" }\n"
                + " defaulted { blockID = Sized }\n"
                + " badSize { blockID = Sized, configuration = \"size = lots\" }\n"
                + " badSchema { blockID = Sized, configuration = \"size = 1 KiB, tupleSchema.fields = [{name = x}]\" }\n"
                + " extra { blockID = Sized, configuration = \"size = 1 KiB, colour = 5\" }\n"
                + "}");
        FlowConfig flowConfig = new FlowConfig(flow, problems, mgr.getSchemaValidator());
        BlockInstanceManager instances = new BlockInstanceManager(mgr, flowConfig);
        instances.validate(problems);

        // Collectors.toMap throws on a duplicate key, so this also requires each failing instance
        // to have exactly one error.
        Map<String, String> errors = problems.getErrors().stream().collect(Collectors.toMap(
                FlowValidationProblem::getEntityName, p -> p.getType() + " " + p.getLocation()));
        assertEquals(Set.of("badSize", "badSchema"), errors.keySet(), problems::toString);
        // The location starts with the offending key, here "size" for a value that is not a size.
        assertTrue(errors.get("badSize").startsWith("BlockInstanceInvalidConfig size"), errors::toString);
        assertTrue(errors.get("badSchema").startsWith("BlockInstanceInvalidConfig tupleSchema.fields[0].sbType"),
                errors::toString);
        // The unknown key "colour" gives one warning and does not stop "extra" from validating.
        assertEquals(1, problems.getWarningCount(), problems::toString);
        assertEquals("extra", problems.getWarning(0).getEntityName());
        assertTrue(problems.getWarning(0).getLocation().startsWith("colour"));

        for (String ok : new String[] { "suffixed", "plain", "defaulted", "extra" }) {
            assertNotNull(instances.getInstance(ok).getInstanceState(), ok);
        }
        // An instance with an invalid configuration gets no state.
        assertNull(instances.getInstance("badSize").getInstanceState());
        // The test expects 65536 bytes when no size is given, read back through getBytes.
        assertEquals(64 * 1024, instances.getInstance("defaulted").getInstanceState().getBlockInstanceConfig()
                .getBytes("size"));
    }
}
