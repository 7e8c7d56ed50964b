// Stand-in for the engine's compiled expression type: stands for one complete data type.
package com.streambase.sb.expr.type;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.DataType;

public class CType {

    private final CompleteDataType type;

    CType(CompleteDataType type) {
        this.type = type;
    }

    // host side: the CType of a complete data type (a CListType for lists; null for null)
    public static CType of(CompleteDataType type) {
        if (type == null) {
            return null;
        }
        return type.getDataType() == DataType.LIST ? new CListType(type) : new CType(type);
    }

    public CompleteDataType createCompleteDataType() {
        return type;
    }
}
