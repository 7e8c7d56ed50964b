// Stand-in for the engine's named schema scope of an application: its own and its imported schemas.
package com.streambase.sb.runtime;

import com.streambase.sb.Schema;
import com.streambase.sb.SchemaUtil;
import com.streambase.sb.StreamBaseException;
import com.streambase.sb.appwrapper.SchemaWrapper;
import com.streambase.sb.ir.NamedSchemasIr;
import com.streambase.sb.ir.SchemaIr;
import com.streambase.sb.ir.SchemaTableSchemaIrProvider;
import com.streambase.sb.util.Xml;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class NamedSchemas implements SchemaUtil.SchemaProvider {
    private final Map<String, SchemaIr> schemas = new LinkedHashMap<>();

    public NamedSchemas(NamedSchemasIr ir) {
        ir.forEach(this::add);
    }

    public void add(SchemaIr schemaIr) {
        schemas.put(schemaIr.getName(), schemaIr);
    }

    public SchemaIr getSchemaIr(CharSequence name) {
        return schemas.get(name.toString());
    }

    @Override
    public Schema getNamedSchema(String name) {
        SchemaIr ir = schemas.get(name);
        return ir == null ? null : ir.getSchema();
    }

    @Override
    public Schema getSchemaByHash(byte[] hash) {
        for (SchemaIr ir : schemas.values()) {
            if (Arrays.equals(hash(ir.getSchema()), hash)) {
                return ir.getSchema();
            }
        }
        return null;
    }

    /** The SHA-256 digest of a schema's XML form. */
    private static byte[] hash(Schema schema) {
        try {
            return MessageDigest.getInstance("SHA-256")
                .digest(Xml.toString(schema.as_xml()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Adds (or replaces; replace is always true) an imported schema under its name, taken from the importing
     * scope when it knows the name, else from the wrapper.
     */
    public void addImportedSchema(SchemaWrapper wrapper, boolean replace, SchemaTableSchemaIrProvider scope)
        throws StreamBaseException {
        SchemaIr ir = scope.getSchemaIr(wrapper.getName());
        Schema schema = ir != null ? ir.getSchema() : wrapper.getSchema();
        if (schema == null) {
            throw new StreamBaseException("imported schema " + wrapper.getName() + " has no definition");
        }
        schemas.put(wrapper.getName(), new SchemaIr(wrapper.getName(), schema));
    }
}
