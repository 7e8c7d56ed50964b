// Stand-in for the engine's IR input stream: a name and a schema reference.
package com.streambase.sb.ir;

public class InputStreamIr extends BoxIr {
    private final SchemaRef schemaRef = new SchemaRef();

    public InputStreamIr(AppIr app) {
    }

    public SchemaRef schemaRef() {
        return schemaRef;
    }
}
