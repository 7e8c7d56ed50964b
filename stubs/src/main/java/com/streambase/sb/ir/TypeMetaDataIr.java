// Stand-in for the engine's IR type metadata of an application: its qualified name and kind.
package com.streambase.sb.ir;

public class TypeMetaDataIr {
    public enum Type { MODULE }

    private final Property<String> fullyQualifiedName = new Property<>();
    private final Property<Type> type = new Property<>();

    public Property<String> fullyQualifiedName() {
        return fullyQualifiedName;
    }

    public Property<Type> type() {
        return type;
    }
}
