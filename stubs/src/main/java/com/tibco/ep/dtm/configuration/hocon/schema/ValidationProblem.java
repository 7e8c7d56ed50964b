// Stand-in for the configuration library's validation problem: severity, origin (config path with
// its source line) and description.
package com.tibco.ep.dtm.configuration.hocon.schema;

/**
 * Holds severity, origin text and description; toString prints them as "severity origin:
 * description".
 */
public class ValidationProblem {

    public enum SeverityLevel {
        Error, Warning
    }

    private final SeverityLevel severityLevel;
    private final String origin;
    private final String description;

    ValidationProblem(SeverityLevel severityLevel, String origin, String description) {
        this.severityLevel = severityLevel;
        this.origin = origin;
        this.description = description;
    }

    public SeverityLevel getSeverityLevel() {
        return severityLevel;
    }

    public Object getOrigin() {
        return origin;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return severityLevel + " " + origin + ": " + description;
    }
}
