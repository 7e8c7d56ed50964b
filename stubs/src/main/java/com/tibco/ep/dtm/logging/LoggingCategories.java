// Stand-in for the platform's logger categories: names that callers use as slf4j logger names.
package com.tibco.ep.dtm.logging;

public class LoggingCategories {
    /** Platform logger categories; toString() is the logger name. */
    public enum DTM {
        Lifecycle;

        @Override
        public String toString() {
            return "DTM." + name();
        }
    }
}
