// Stand-in for the engine's runnable application text: an application document ready to be built.
package com.streambase.sb.runtime;

import org.w3c.dom.Document;

public class RunnableText {
    private final Document document;

    public RunnableText(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
