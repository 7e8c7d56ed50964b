// Stand-in for the engine's schema utilities: the provider through which named schemas are resolved.
package com.streambase.sb;

public class SchemaUtil {
    /** Resolves schemas by name or by hash; null when unknown. */
    public interface SchemaProvider {
        Schema getNamedSchema(String name);

        Schema getSchemaByHash(byte[] hash);
    }

    /** A provider that knows no schemas. */
    public static final SchemaProvider NULL_SCHEMA_PROVIDER = new SchemaProvider() {
        @Override
        public Schema getNamedSchema(String name) {
            return null;
        }

        @Override
        public Schema getSchemaByHash(byte[] hash) {
            return null;
        }
    };
}
