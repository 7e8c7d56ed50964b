// Stand-in for the engine's typechecked stream of an application: name, schema, error flag.
package com.streambase.sb.runtime;

import com.streambase.sb.Schema;
import com.streambase.sb.operator.TypecheckException;

public class Stream {
    private final String name;
    private Schema schema;
    private boolean errorStream;

    public Stream(String name, Schema schema) {
        this.name = name;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) throws TypecheckException {
        if (errorStream && !schema.equals(Schema.getErrorSchema())) {
            throw new TypecheckException("error stream " + name + " must have the error schema");
        }
        this.schema = schema;
    }

    /** Marks the stream as an error stream, which carries the error schema. */
    public void setErrorStream(boolean errorStream) throws TypecheckException {
        if (errorStream && schema != null && !schema.equals(Schema.getErrorSchema())) {
            throw new TypecheckException("stream " + name + " has a schema other than the error schema");
        }
        this.errorStream = errorStream;
        if (errorStream) {
            schema = Schema.getErrorSchema();
        }
    }
}
