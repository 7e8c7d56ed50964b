// Stand-in for the configuration library's list of validation problems.
package com.tibco.ep.dtm.configuration.hocon.schema;

import java.util.ArrayList;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigOrigin;

public class ValidationProblemList extends ArrayList<ValidationProblem> {

    private static final long serialVersionUID = 1L;

    /** Thrown when a schema breaks the schema format. */
    public static class ConfigValidationException extends ValidationException {

        private static final long serialVersionUID = 1L;
        private final ValidationProblemList problems;

        ConfigValidationException(ValidationProblemList problems) {
            super(problems.toString());
            this.problems = problems;
        }

        public ValidationProblemList getProblems() {
            return problems;
        }
    }

    public int getErrorCount() {
        return (int) stream().filter(p -> p.getSeverityLevel() == ValidationProblem.SeverityLevel.Error).count();
    }

    void add(ValidationProblem.SeverityLevel level, String path, ConfigOrigin origin, String description) {
        String where = path.isEmpty() ? "<root>" : path;
        if (origin != null && origin.lineNumber() > 0) {
            where += " (" + origin.description() + ")";
        }
        add(new ValidationProblem(level, where, description));
    }
}
