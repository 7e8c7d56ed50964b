// Stand-in for the configuration library's validation result: the problems and the validated document.
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.typesafe.config.Config;

public class ValidationResult extends ValidationProblemList {

    private static final long serialVersionUID = 1L;
    private final transient Config document;

    ValidationResult(Config document) {
        this.document = document;
    }

    public Config getDocument() {
        return document;
    }
}
