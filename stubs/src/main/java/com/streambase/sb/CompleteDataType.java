// Stand-in for the engine's complete data type: a DataType with its list element type, tuple schema or
// capture type name.
package com.streambase.sb;

import java.util.Objects;

public class CompleteDataType {
    private final DataType dataType;
    private final CompleteDataType elementType;
    private final Schema schema;
    private final String captureName;

    private CompleteDataType(DataType dataType, CompleteDataType elementType, Schema schema, String captureName) {
        this.dataType = dataType;
        this.elementType = elementType;
        this.schema = schema;
        this.captureName = captureName;
    }

    public static CompleteDataType forSimpleType(DataType dataType) {
        return new CompleteDataType(dataType, null, null, null);
    }

    public static CompleteDataType forList(CompleteDataType elementType) {
        return new CompleteDataType(DataType.LIST, elementType, null, null);
    }

    public static CompleteDataType forTuple(Schema schema) {
        return new CompleteDataType(DataType.TUPLE, null, schema, null);
    }

    public static CompleteDataType forCapture(String typeName) {
        return new CompleteDataType(DataType.CAPTURE, null, null, typeName);
    }

    public static CompleteDataType forString() {
        return forSimpleType(DataType.STRING);
    }

    public DataType getDataType() {
        return dataType;
    }

    public CompleteDataType getElementType() {
        return elementType;
    }

    public Schema getSchema() {
        return schema;
    }

    public String getCaptureName() {
        return captureName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompleteDataType)) {
            return false;
        }
        CompleteDataType c = (CompleteDataType) o;
        return dataType == c.dataType && Objects.equals(elementType, c.elementType)
                && Objects.equals(schema, c.schema) && Objects.equals(captureName, c.captureName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, elementType, schema, captureName);
    }

    /** int, list(int), tuple(a int, b string), capture(name). */
    @Override
    public String toString() {
        switch (dataType) {
            case LIST:
                return "list(" + elementType + ")";
            case TUPLE:
                return "tuple" + schema;
            case CAPTURE:
                return "capture(" + captureName + ")";
            default:
                return dataType.getName();
        }
    }
}
