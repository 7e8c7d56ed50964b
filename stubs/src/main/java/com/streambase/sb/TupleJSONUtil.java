// Stand-in for the engine's tuple/JSON conversion. Tuples are JSON objects (arrays of field values without
// PREFER_MAP), timestamps strings "yyyy-mm-dd hh:mm:ss.fff", blobs base64 strings.
package com.streambase.sb;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigUtil;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

public class TupleJSONUtil {
    public enum Options {
        /** Write tuples as JSON objects keyed by field name. */
        PREFER_MAP
    }

    /** Sets the fields of tuple that the JSON object names; an unknown field or a wrong type throws. */
    public static void setTupleFromJSON(Tuple tuple, String json) throws StreamBaseException {
        ConfigValue value;
        try {
            // wrapped, so that a top-level array (a tuple without PREFER_MAP) parses too
            value = ConfigFactory.parseString("{\"v\":" + json + "\n}",
                    ConfigParseOptions.defaults().setSyntax(ConfigSyntax.JSON)).root().get("v");
        } catch (ConfigException e) {
            throw new StreamBaseException("invalid JSON: " + e.getMessage(), e);
        }
        fill(tuple, value);
    }

    public static String toJSONString(Tuple tuple, EnumSet<Options> options) throws StreamBaseException {
        StringBuilder sb = new StringBuilder();
        write(sb, tuple, options.contains(Options.PREFER_MAP));
        return sb.toString();
    }

    private static void fill(Tuple tuple, ConfigValue value) throws TupleException {
        Schema.Field[] fields = tuple.getSchema().getFields();
        if (value.valueType() == ConfigValueType.LIST) {
            ConfigList list = (ConfigList) value;
            if (list.size() != fields.length) {
                throw new TupleException("JSON array of " + list.size() + " values for a tuple of " + fields.length + " fields");
            }
            for (int i = 0; i < fields.length; i++) {
                tuple.setField(i, toValue(fields[i].getCompleteDataType(), list.get(i), fields[i].getName()));
            }
        } else if (value.valueType() == ConfigValueType.OBJECT) {
            for (Map.Entry<String, ConfigValue> e : ((ConfigObject) value).entrySet()) {
                Schema.Field f = tuple.getSchema().getField(e.getKey());
                tuple.setField(e.getKey(), toValue(f.getCompleteDataType(), e.getValue(), f.getName()));
            }
        } else {
            throw new TupleException("JSON " + value.valueType() + " where a tuple is expected");
        }
    }

    private static Object toValue(CompleteDataType type, ConfigValue v, String name) throws TupleException {
        Object raw = v.unwrapped();
        if (raw == null) {
            return null;
        }
        switch (type.getDataType()) {
            case INT:
                if (raw instanceof Integer) {
                    return raw;
                }
                break;
            case LONG:
                if (raw instanceof Integer || raw instanceof Long) {
                    return ((Number) raw).longValue();
                }
                break;
            case DOUBLE:
                if (raw instanceof Number) {
                    return ((Number) raw).doubleValue();
                }
                break;
            case TIMESTAMP:
                try {
                    if (raw instanceof String) {
                        return Timestamp.valueOf((String) raw);
                    }
                } catch (IllegalArgumentException e) {
                    throw new TupleException("field " + name + ": bad timestamp " + raw, e);
                }
                break;
            case BLOB:
                try {
                    if (raw instanceof String) {
                        return Base64.getDecoder().decode((String) raw);
                    }
                } catch (IllegalArgumentException e) {
                    throw new TupleException("field " + name + ": bad base64 blob", e);
                }
                break;
            case TUPLE:
                if (v instanceof ConfigObject || v instanceof ConfigList) {
                    Tuple t = type.getSchema().createTuple();
                    fill(t, v);
                    return t;
                }
                break;
            case LIST:
                if (v instanceof ConfigList) {
                    List<Object> list = new ArrayList<>();
                    for (ConfigValue e : (ConfigList) v) {
                        list.add(toValue(type.getElementType(), e, name + "[]"));
                    }
                    return list;
                }
                break;
            default:
                // BOOL and STRING take the value as parsed; the tuple checks its type
                return raw;
        }
        throw new TupleException("field " + name + " of type " + type + " cannot take the JSON value " + v.render());
    }

    private static void write(StringBuilder sb, Tuple tuple, boolean preferMap) throws TupleException {
        Schema.Field[] fields = tuple.getSchema().getFields();
        sb.append(preferMap ? '{' : '[');
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            if (preferMap) {
                sb.append(ConfigUtil.quoteString(fields[i].getName())).append(':');
            }
            writeValue(sb, tuple.getField(i), preferMap);
        }
        sb.append(preferMap ? '}' : ']');
    }

    private static void writeValue(StringBuilder sb, Object v, boolean preferMap) throws TupleException {
        if (v instanceof Tuple) {
            write(sb, (Tuple) v, preferMap);
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object e : (List<?>) v) {
                sb.append(sep);
                writeValue(sb, e, preferMap);
                sep = ",";
            }
            sb.append(']');
        } else if (v instanceof byte[]) {
            sb.append('"').append(Base64.getEncoder().encodeToString((byte[]) v)).append('"');
        } else if (v instanceof String || v instanceof Timestamp) {
            sb.append(ConfigUtil.quoteString(v.toString()));
        } else if (v instanceof Double && !Double.isFinite((Double) v)) {
            sb.append("null");
        } else if (v == null || v instanceof Boolean || v instanceof Number) {
            sb.append(v);
        } else {
            sb.append(ConfigUtil.quoteString(v.toString()));
        }
    }
}
