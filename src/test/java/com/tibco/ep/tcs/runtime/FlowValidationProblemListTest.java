/*
 * Checks how FlowValidationProblemList sorts problems by severity, formats its messages from
 * RuntimeMessageBundle patterns, turns into an exception, and blocks removal. The three problem
 * constants are shared and only read. Each test that needs data builds a fresh list through
 * full(), so no test can change another's list.
 */
package com.tibco.ep.tcs.runtime;

import static org.junit.jupiter.api.Assertions.*;

import com.tibco.ep.tcs.runtime.FlowValidationProblem.EntityType;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.ProblemType;
import com.tibco.ep.tcs.runtime.FlowValidationProblem.SeverityLevel;
import com.tibco.ep.tcs.runtime.FlowValidationProblemList.FlowValidationException;

import java.text.MessageFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class FlowValidationProblemListTest {

    /**
     * The constants are added in the order error, warning, error. Each severity has its own index,
     * so error index 1 is E2 and warning index 0 is W1, even though W1 sits at overall position 1.
     */
    private static final FlowValidationProblem E1 = problem(SeverityLevel.Error, "e1");
    private static final FlowValidationProblem W1 = problem(SeverityLevel.Warning, "w1");
    private static final FlowValidationProblem E2 = problem(SeverityLevel.Error, "e2");

    /**
     * Only the severity and the text differ between problems; the problem type, entity type and
     * entity name "flow1" are fixed, and the fifth argument is null.
     */
    private static FlowValidationProblem problem(SeverityLevel level, String text) {
        return new FlowValidationProblem(level, ProblemType.GraphError, EntityType.Flow, "flow1", null, text);
    }

    private static FlowValidationProblemList full() {
        FlowValidationProblemList list = new FlowValidationProblemList();
        list.addAll(List.of(E1, W1, E2));
        return list;
    }

    @Test
    void errorsAndWarningsAreCountedAndListedApart() {
        FlowValidationProblemList list = full();
        assertEquals(3, list.size());
        assertEquals(2, list.getErrorCount());
        assertEquals(1, list.getWarningCount());
        assertTrue(list.hasErrors() && list.hasWarnings());
        assertEquals(List.of(E1, E2), list.getErrors());
        assertEquals(List.of(W1), list.getWarnings());
        assertSame(E2, list.getError(1));
        assertSame(W1, list.getWarning(0));
        // Errors are joined with ", " in the order they were added; a single warning renders as
        // just its own toString.
        assertEquals(E1 + ", " + E2, list.getErrorsAsString());
        assertEquals(W1.toString(), list.getWarningsAsString());

        FlowValidationProblemList warningsOnly = new FlowValidationProblemList();
        warningsOnly.add(W1);
        assertFalse(warningsOnly.hasErrors());
        assertEquals(List.of(), warningsOnly.getErrors());
    }

    @Test
    void indexPastTheEndThrowsWithBundleMessage() {
        FlowValidationProblemList list = full();
        // The list holds three problems but only two errors, so error index 2 is already past the
        // end.
        IndexOutOfBoundsException e = assertThrows(IndexOutOfBoundsException.class, () -> list.getError(2));
        assertEquals(MessageFormat.format(RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_INVALID_ERROR_INDEX, 2),
                e.getMessage());
        // Guards against a bundle pattern that would leave out the index.
        assertTrue(e.getMessage().contains("2"));
        e = assertThrows(IndexOutOfBoundsException.class, () -> list.getWarning(1));
        assertEquals(MessageFormat.format(RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_INVALID_WARNING_INDEX, 1),
                e.getMessage());
    }

    @Test
    void toExceptionCarriesHeaderAndEveryProblem() {
        // An empty list throws IllegalArgumentException instead of building an exception that
        // holds no problems.
        IllegalArgumentException empty = assertThrows(IllegalArgumentException.class,
                () -> new FlowValidationProblemList().toException());
        assertEquals(RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_EMPTY, empty.getMessage());
        assertNotNull(empty.getMessage());

        FlowValidationProblemList list = full();
        FlowValidationException e = list.toException();
        // The header counts all three problems, warnings included, not just the two errors.
        String header = MessageFormat.format(RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_HEADER, 3);
        assertTrue(e.getMessage().startsWith(header), e.getMessage());
        assertTrue(header.contains("3"), header);
        for (FlowValidationProblem p : List.of(E1, W1, E2)) {
            assertTrue(e.getMessage().contains(p.toString()), e.getMessage());
        }
        // The exception keeps the very same list instance, so a caller can read the structured
        // problems back from it.
        assertSame(list, e.getProblems());
    }

    @Test
    void removalOperationsAreUnsupported() {
        FlowValidationProblemList list = full();
        // Each removal operation is wrapped as a Runnable so that one loop can check them all. The
        // size check afterwards shows that none of them removed anything before throwing.
        List<Runnable> ops = List.of(list::clear, () -> list.remove(E1), () -> list.removeAll(List.of(E1)),
                () -> list.retainAll(List.of(E1)));
        for (Runnable op : ops) {
            UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, op::run);
            assertEquals(RuntimeMessageBundle.FLOW_VALIDATION_PROBLEM_LIST_OPERATION_NOT_SUPPORTED, e.getMessage());
            assertNotNull(e.getMessage());
        }
        assertEquals(3, list.size());
    }
}
