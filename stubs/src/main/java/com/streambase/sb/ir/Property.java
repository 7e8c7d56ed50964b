// Stand-in for the engine's IR value holder: one settable value of an IR node.
package com.streambase.sb.ir;

public class Property<T> {
    private T value;

    public Property() {
    }

    public Property(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
