// Stand-in for the engine's operator property descriptor with fluent setters.
package com.streambase.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SBPropertyDescriptor extends PropertyDescriptor {

    public SBPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }

    public SBPropertyDescriptor displayName(String name) {
        setDisplayName(name);
        return this;
    }

    public SBPropertyDescriptor description(String text) {
        setShortDescription(text);
        return this;
    }

    public SBPropertyDescriptor optional() {
        setValue("optional", Boolean.TRUE);
        return this;
    }
}
