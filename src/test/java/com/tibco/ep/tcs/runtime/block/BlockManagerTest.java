/*
 * Tests how BlockManager builds its block catalog. It first adds the built-in blocks, then the
 * user blocks from every block-metadata.conf that a class loader exposes, and then it validates
 * the whole set. loader() limits that search to chosen folders of test resources, so each test
 * sees only its own metadata files. load() runs the steps in the fixed order that flow start-up
 * uses. The tests then check the block types, the default instance configurations and the problem
 * types that were reported.
 */
package com.tibco.ep.tcs.runtime.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.ProblemType;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;

public class BlockManagerTest {

    /** A class loader whose only block-metadata.conf files are those of the named folders under the test folder. */
    public static ClassLoader loader(String folder, String... sets) {
        // Each set name becomes the URL of a resource directory; the trailing slash makes
        // URLClassLoader treat it as a directory and not as a jar.
        URL[] urls = Arrays.stream(sets).map(s -> BlockManagerTest.class.getResource(folder + s + "/"))
                .toArray(URL[]::new);
        return new URLClassLoader(urls, BlockManagerTest.class.getClassLoader()) {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                // findResources searches only this loader's own URLs and skips the parent.
                // Metadata files found elsewhere on the test classpath therefore stay hidden,
                // while classes are still loaded through the parent.
                return findResources(name);
            }
        };
    }

    /** Loads blocks as FlowFactory.init does, over the named folders under blocksets/ (one block each). */
    public static BlockManager load(FlowValidationProblemList problems, String... sets) {
        return load(loader("/blocksets/", sets), problems);
    }

    /**
     * Built-ins are added before user blocks, so a user block that reuses a built-in ID is the one
     * that gets dropped. validate is skipped once loading has reported an error, because it would
     * otherwise run over a partial catalog.
     */
    static BlockManager load(ClassLoader loader, FlowValidationProblemList problems) {
        BlockManager mgr = new BlockManager(loader);
        mgr.addBuiltins(problems);
        mgr.addAllFromStandardLocation(problems);
        if (problems.getErrorCount() == 0) {
            mgr.validate(problems);
        }
        return mgr;
    }

    private static List<ProblemType> types(List<FlowValidationProblem> problems) {
        return problems.stream().map(FlowValidationProblem::getType).collect(Collectors.toList());
    }

    @Test
    public void builtinsLoadWithTheirDefaults() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        // With no sets the loader has no URLs, so only the built-ins are present.
        BlockManager mgr = load(problems);
        assertTrue(problems.isEmpty(), problems::toString);
        Map<String, String> builtins = Map.of("ErrorInput", "ERROR_INPUT", "ErrorOutput", "ERROR_OUTPUT",
                "GenericInputAdapter", "DATA_INPUT", "GenericOutputAdapter", "DATA_OUTPUT", "Filter", "OPERATOR",
                "Java", "OPERATOR", "StreamInput", "STREAM_INPUT", "StreamOutput", "STREAM_OUTPUT");
        builtins.forEach((id, type) -> assertEquals(type, mgr.getBlock(id).getType(), id));
        // The Java block's default operatorParameters is an empty list, not a missing key.
        assertEquals(List.of(), mgr.getBlock("Java").getDefaultBlockInstanceConfig().getList("operatorParameters")
                .unwrapped());
        assertTrue(mgr.getBlock("ErrorInput").getDefaultBlockInstanceConfig().getObject("outputPorts").isEmpty());
        // The GenericInputAdapter default configuration has exactly three top-level keys.
        assertEquals(3, mgr.getBlock("GenericInputAdapter").getDefaultBlockInstanceConfig().root().size());
        assertTrue(mgr.getBlock("StreamInput").getDefaultBlockInstanceConfig().isEmpty());
    }

    @Test
    public void userBlocksComeFromEveryMetadataFile() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        BlockManager mgr = load(problems, "user1", "user2");
        assertTrue(problems.isEmpty(), problems::toString);
        assertEquals("DEPENDENT", mgr.getBlock("MyInput").getType());
        // getBytes reads the size default as a byte count: 64 * 1024 = 65536.
        assertEquals(64 * 1024, mgr.getBlock("Sized").getDefaultBlockInstanceConfig().getBytes("size"));
    }

    @Test
    public void userBlockSchemaIsReadThroughTheGivenLoader(@TempDir Path dir) throws IOException {
        // The metadata and its schema exist only in a temporary folder on a plain URLClassLoader.
        // The classpath: schema reference can therefore be found only if BlockManager resolves it
        // through the loader it was given.
        Files.createDirectories(dir.resolve("META-INF/tcs"));
        Files.writeString(dir.resolve("META-INF/tcs/block-metadata.conf"), "identification { uniqueID = Hidden }\n"
                + "metaDataType = DEPENDENT\ndependent { configurationSchema = \"classpath:/hidden/Hidden.schema\", "
                + "parentBlockID = StreamInput, parentConfigurationTransformations = [{fieldName = tupleSchema, "
                + "expression = \"tuple([tuple('a' AS name, 'int' AS sbType)] AS fields)\"}] }");
        Files.createDirectories(dir.resolve("hidden"));
        Files.writeString(dir.resolve("hidden/Hidden.schema"),
                "root { type = object, properties { size { type = integer, default = 7 } } }");
        FlowValidationProblemList problems = new FlowValidationProblemList();
        BlockManager mgr = load(new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader()),
                problems);
        assertTrue(problems.isEmpty(), problems::toString);
        // The schema default of 7 for size shows up in the block's default instance configuration.
        assertEquals(7, mgr.getBlock("Hidden").getDefaultBlockInstanceConfig().getInt("size"));
    }

    @Test
    public void duplicateIDIsSkippedWithAWarning() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        BlockManager mgr = load(problems, "dup");
        assertEquals(0, problems.getErrorCount(), problems::toString);
        // The dup set declares an ID that is already loaded; this gives only a warning, and the
        // first definition (Filter, still OPERATOR) is kept.
        assertEquals(List.of(ProblemType.BlockDuplicateID), types(problems.getWarnings()));
        assertEquals("OPERATOR", mgr.getBlock("Filter").getType());
    }

    @Test
    public void metadataBreakingTheSchemaIsReported() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        BlockManager mgr = load(problems, "bad");
        // load skipped validation because of the errors. Calling it here checks that validation
        // copes when the broken block was never added.
        mgr.validate(problems); // the unreadable metadata left no block behind
        // Each of the three schema violations in the one bad file becomes its own
        // BlockInvalidMetaData error, and all of them name the block Broken.
        assertEquals(List.of(ProblemType.BlockInvalidMetaData, ProblemType.BlockInvalidMetaData,
                ProblemType.BlockInvalidMetaData), types(problems.getErrors()), problems::toString);
        String text = problems.toString();
        assertTrue(text.contains("metaDataType") && text.contains("identification.title")
                && text.contains("operator.configurationSchema"), text);
        assertTrue(problems.getErrors().stream().allMatch(p -> "Broken".equals(p.getEntityName())));
        assertEquals(null, mgr.getBlock("Broken"));
    }

    @Test
    public void unknownParentAndParentCycleAreErrors() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        // The orphan block names a parent ID that no loaded block has.
        load(problems, "orphan");
        assertEquals(List.of(ProblemType.BlockUnknownID), types(problems.getErrors()), problems::toString);
        problems = new FlowValidationProblemList();
        load(problems, "cycleA", "cycleB");
        // contains rather than equals, because a cycle may also cause other errors alongside
        // BlockDependencyCycle.
        assertTrue(types(problems.getErrors()).contains(ProblemType.BlockDependencyCycle), problems::toString);
    }

    @Test
    public void unusableConfigurationSchemasAreReported() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        load(problems, "badFormat", "noSchema");
        // Entity name plus location, sorted so that the order is stable. badFormat's errors point
        // at schema paths root.a and root.b, and noSchema's error points at the schema resource
        // that could not be found.
        List<String> schemaErrors = problems.getErrors().stream()
                .filter(p -> p.getType() == ProblemType.BlockInvalidConfigSchema)
                .map(p -> p.getEntityName() + " " + p.getLocation()).sorted().collect(Collectors.toList());
        assertEquals(3, schemaErrors.size(), problems::toString);
        assertTrue(schemaErrors.get(0).startsWith("badFormat root.a"), schemaErrors::toString);
        assertTrue(schemaErrors.get(1).startsWith("badFormat root.b"), schemaErrors::toString);
        assertEquals("noSchema /blockschemas/Missing.schema", schemaErrors.get(2));
    }
}
