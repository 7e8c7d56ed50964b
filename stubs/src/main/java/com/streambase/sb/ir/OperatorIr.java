// Stand-in for the engine's IR operator: a name, a type (union, filter, map, java, inputadapter,
// outputadapter) and the parameters of that type.
package com.streambase.sb.ir;

import com.streambase.sb.ir.parameters.FilterParamsIr;
import com.streambase.sb.ir.parameters.JavaParamsIr;
import com.streambase.sb.ir.parameters.MapParamsIr;
import com.streambase.sb.util.LocatedString;

public class OperatorIr extends BaseOperatorOrRefIr {
    private final Property<String> type = new Property<>();
    private final Property<Object> opParams = new Property<>();

    public OperatorIr(String name, String type) {
        name().set(name);
        this.type.set(type);
        opParams.set(newParams(type));
    }

    public static OperatorIr createNew(AppIr app, LocatedString name, LocatedString type) {
        return new OperatorIr(name.getString(), type.getString());
    }

    private static Object newParams(String type) {
        switch (type) {
            case "map":
                return new MapParamsIr();
            case "filter":
                return new FilterParamsIr();
            case "java":
            case "inputadapter":
            case "outputadapter":
                return new JavaParamsIr();
            default:
                return null;
        }
    }

    public Property<String> type() {
        return type;
    }

    public Property<Object> opParams() {
        return opParams;
    }

    public Object getOpParams() {
        return opParams.get();
    }
}
