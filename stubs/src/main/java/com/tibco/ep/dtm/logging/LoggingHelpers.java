// Stand-in for the platform's logging helpers: renders a throwable, its causes and optionally its stack.
package com.tibco.ep.dtm.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LoggingHelpers {
    /** The message of t and of each cause, one per line, then the stack trace when withStack is set. */
    public static String throwableToString(Throwable t, boolean withStack, Object ignored) {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c != t) {
                sb.append(System.lineSeparator()).append("Caused by: ");
            }
            sb.append(c.getMessage() != null ? c.getMessage() : c.getClass().getName());
        }
        if (withStack) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            sb.append(System.lineSeparator()).append(sw);
        }
        return sb.toString();
    }
}
