// Stand-in for the engine's tuple: one value per schema field, by index or by name, checked against the
// field's type (values: Boolean, Integer, Long, Double, String, byte[], Timestamp, Tuple, List; null allowed).
package com.streambase.sb;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tuple {
    private final Schema schema;
    private final Object[] values;

    Tuple(Schema schema) {
        this.schema = schema;
        this.values = new Object[schema.getFields().length];
    }

    public Schema getSchema() {
        return schema;
    }

    // host side: generic access for the expression and operator stand-ins
    public Object getField(int index) throws TupleException {
        return values[index];
    }

    // host side: generic access for the expression and operator stand-ins
    public Object getField(String name) throws TupleException {
        return values[schema.indexOf(name)];
    }

    // host side: generic access; the value must suit the field's complete type
    public void setField(int index, Object value) throws TupleException {
        Schema.Field f = schema.fieldAt(index);
        check(f.getCompleteDataType(), value, f.getName());
        values[index] = value instanceof List ? new ArrayList<>((List<?>) value) : value;
    }

    // host side: generic access; the value must suit the field's complete type
    public void setField(String name, Object value) throws TupleException {
        setField(schema.indexOf(name), value);
    }

    public void setNull(int index) throws TupleException {
        setField(index, null);
    }

    public boolean isNull(int index) throws TupleException {
        return getField(index) == null;
    }

    public void setBoolean(int index, boolean value) throws TupleException {
        setField(index, value);
    }

    public void setDouble(int index, double value) throws TupleException {
        setField(index, value);
    }

    public void setInt(int index, int value) throws TupleException {
        setField(index, value);
    }

    public void setLong(int index, long value) throws TupleException {
        setField(index, value);
    }

    public void setList(int index, List<?> value) throws TupleException {
        setField(index, value);
    }

    public void setString(int index, String value) throws TupleException {
        setField(index, value);
    }

    public void setTuple(int index, Tuple value) throws TupleException {
        setField(index, value);
    }

    public boolean getBoolean(int index) throws TupleException {
        return (Boolean) get(index, DataType.BOOL, true);
    }

    public double getDouble(int index) throws TupleException {
        return (Double) get(index, DataType.DOUBLE, true);
    }

    public int getInt(int index) throws TupleException {
        return (Integer) get(index, DataType.INT, true);
    }

    public long getLong(int index) throws TupleException {
        return (Long) get(index, DataType.LONG, true);
    }

    public List<?> getList(int index) throws TupleException {
        return (List<?>) get(index, DataType.LIST, false);
    }

    public String getString(int index) throws TupleException {
        return (String) get(index, DataType.STRING, false);
    }

    public Tuple getTuple(int index) throws TupleException {
        return (Tuple) get(index, DataType.TUPLE, false);
    }

    public void setString(String name, String value) throws TupleException {
        setField(name, value);
    }

    public String getString(String name) throws TupleException {
        return getString(schema.indexOf(name));
    }

    public void setInt(String name, int value) throws TupleException {
        setField(name, value);
    }

    public int getInt(String name) throws TupleException {
        return getInt(schema.indexOf(name));
    }

    public void setTuple(String name, Tuple value) throws TupleException {
        setField(name, value);
    }

    public void setTimestamp(String name, Timestamp value) throws TupleException {
        setField(name, value);
    }

    /**
     * Timestamps here are java.sql.Timestamp, unlike StreamBase, whose tuples hold and return its
     * own com.streambase.sb.Timestamp.
     */
    public Timestamp getTimestamp(String name) throws TupleException {
        return (Timestamp) get(schema.indexOf(name), DataType.TIMESTAMP, false);
    }

    private Object get(int index, DataType expected, boolean primitive) throws TupleException {
        Schema.Field f = schema.fieldAt(index);
        if (f.getDataType() != expected) {
            throw new TupleException("field " + f.getName() + " is " + f.getCompleteDataType() + ", not " + expected.getName());
        }
        // A null primitive field throws a plain TupleException here, while StreamBase throws
        // NullValueException, a subclass of TupleException.
        if (primitive && values[index] == null) {
            throw new TupleException("field " + f.getName() + " is null");
        }
        return values[index];
    }

    private static void check(CompleteDataType type, Object value, String name) throws TupleException {
        if (value == null) {
            return;
        }
        boolean ok;
        switch (type.getDataType()) {
            case BOOL: ok = value instanceof Boolean; break;
            case INT: ok = value instanceof Integer; break;
            case LONG: ok = value instanceof Long; break;
            case DOUBLE: ok = value instanceof Double; break;
            case STRING: ok = value instanceof String; break;
            case BLOB: ok = value instanceof byte[]; break;
            case TIMESTAMP: ok = value instanceof Timestamp; break;
            case TUPLE: ok = value instanceof Tuple && ((Tuple) value).schema.equals(type.getSchema()); break;
            case LIST:
                ok = value instanceof List;
                if (ok) {
                    for (Object e : (List<?>) value) {
                        check(type.getElementType(), e, name + "[]");
                    }
                }
                break;
            default: ok = true;
        }
        if (!ok) {
            throw new TupleException("field " + name + " of type " + type + " cannot take the "
                    + value.getClass().getSimpleName() + " value " + format(value));
        }
    }

    private static String format(Object v) {
        if (v instanceof String) {
            return "\"" + v + "\"";
        }
        if (v instanceof byte[]) {
            return Arrays.toString((byte[]) v);
        }
        if (v instanceof List) {
            List<String> parts = new ArrayList<>();
            for (Object e : (List<?>) v) {
                parts.add(format(e));
            }
            return "[" + String.join(", ", parts) + "]";
        }
        return String.valueOf(v);
    }

    /** (a=1, b="x", c=(d=null), l=[1, 2]). */
    @Override
    public String toString() {
        Schema.Field[] fields = schema.getFields();
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            parts.add(fields[i].getName() + "=" + format(values[i]));
        }
        return "(" + String.join(", ", parts) + ")";
    }
}
