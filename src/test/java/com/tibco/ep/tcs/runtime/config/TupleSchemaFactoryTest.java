/*
 * Turns a HOCON value at path "s" into a Schema through TupleSchemaFactory, either from an inline
 * field list or from a dotted name loaded as an external definition. All tests share one factory,
 * and each collects failures in a FlowValidationProblemList. A missing or invalid definition
 * yields null together with problem entries. The first test also round-trips a schema through
 * toHOCON and toSchemaXML and expects an equal Schema back.
 */
package com.tibco.ep.tcs.runtime.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;
import com.streambase.sb.Schema;
import com.tibco.ep.dtm.configuration.hocon.schema.Validator;
import com.tibco.ep.tcs.runtime.FlowValidationProblem;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList;
import com.typesafe.config.ConfigFactory;

public class TupleSchemaFactoryTest {

    /**
     * One factory per test instance; the assertSame below relies on it returning the same object
     * for a repeated external name.
     */
    private final TupleSchemaFactory factory = new TupleSchemaFactory(getClass().getClassLoader(), new Validator());

    /**
     * Always reads path "s", so text without an "s" key yields null.
     */
    private Schema create(String hocon, FlowValidationProblemList problems) {
        return factory.createSchema(ConfigFactory.parseString(hocon), "s", problems);
    }

    @Test
    public void schemasFromInlineAndExternalDefinitions() throws Exception {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        Schema trade = create("s = a.b.Trade", problems);
        assertEquals("[symbol, price, quantity]", names(trade));
        assertEquals("ticker", trade.getField("symbol").getDescription());
        assertSame(trade, create("s = a.b.Trade", problems));

        // The tuple field refers to the external schema by name, and the list field nests one
        // elementType inside another to make a list of lists of long.
        Schema inline = create("s.fields = [ { name = n, sbType = int }, { name = t, sbType = tuple, schema = a.b.Trade }\n"
                + " { name = l, sbType = list, elementType { sbType = list, elementType.sbType = long } } ]", problems);
        assertTrue(problems.isEmpty(), problems::toString);
        assertEquals("[n, t, l]", names(inline));
        assertEquals(trade, inline.getField("t").getSchema());
        assertEquals(CompleteDataType.forList(CompleteDataType.forSimpleType(DataType.LONG)),
                inline.getField("l").getElementType());

        // With a null path, the whole Config produced by toHOCON is read as the schema, and the
        // result must equal the original.
        Schema back = factory.createSchema(TupleSchemaFactory.toHOCON(inline), null, problems);
        assertEquals(inline, back);
        String xml = TupleSchemaFactory.toSchemaXML(inline);
        assertTrue(xml.contains("quantity"), xml);
        assertEquals(inline, new Schema(xml));
        // No "s" key here, so the result is null, and the next assertion shows this adds no
        // problem.
        assertNull(create("t = a.b.Trade", problems));
        assertTrue(problems.isEmpty(), problems::toString);
    }

    @Test
    public void missingOrInvalidExternalSchemasAreProblems() {
        FlowValidationProblemList problems = new FlowValidationProblemList();
        assertNull(create("s = a.b.Missing", problems));
        assertEquals(1, problems.getErrorCount());
        assertEquals("a.b.Missing", problems.getError(0).getEntityName());
        // The description names the resource the dotted name maps to: dots become slashes and
        // ".conf" is appended.
        assertTrue(problems.getError(0).getDescription().contains("a/b/Missing.conf"), problems::toString);

        problems = new FlowValidationProblemList();
        assertNull(create("s = a.b.Broken", problems));
        // Locations carry a parenthesised tail after a space, which the regex cuts off so only the
        // field path is compared; errors of other types or entities are ignored.
        List<String> where = problems.getErrors().stream().filter(p -> "a.b.Broken".equals(p.getEntityName())
                && p.getType() == FlowValidationProblem.ProblemType.TupleSchemaInvalidMetaData)
                .map(p -> p.getLocation().replaceAll(" \\(.*", "")).collect(Collectors.toList());
        assertEquals(List.of("fields[0].sbType", "fields[1].sbType"), where, problems::toString);
    }

    @Test
    public void aProblemInsideANestedSchemaIsReportedOnce() {
        // The innermost field names a missing schema; the loop nests it once in a tuple field and
        // once in a list's elementType.
        String nested = "sbType = tuple, schema.fields = [{name = u, sbType = tuple, schema = a.b.Missing}]";
        for (String hocon : new String[] {"s.fields = [{name = t, " + nested + "}]",
                "s.fields = [{name = l, sbType = list, elementType {" + nested + "}}]"}) {
            FlowValidationProblemList problems = new FlowValidationProblemList();
            create(hocon, problems);
            // Only one error is expected, although the missing schema sits two levels deep, so the
            // enclosing levels must not report a failure of their own.
            assertEquals(1, problems.getErrorCount(), problems::toString);
        }
    }

    /**
     * Field names in declared order, rendered like "[n, t, l]".
     */
    private static String names(Schema schema) {
        return Stream.of(schema.getFields()).map(Schema.Field::getName).collect(Collectors.toList()).toString();
    }
}
