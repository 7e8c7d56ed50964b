// Stand-in for the engine's compiled list type: a CType whose complete data type is a list.
package com.streambase.sb.expr.type;

import com.streambase.sb.CompleteDataType;

public class CListType extends CType {

    CListType(CompleteDataType type) {
        super(type);
    }
}
