// Stand-in for the engine's bean info base of Java operators: property descriptors with checked introspection.
package com.streambase.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public abstract class SBSimpleBeanInfo extends SimpleBeanInfo {

    public abstract SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException;

    /** The checked descriptors; null (analyse the bean class instead) when they cannot be made. */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return getPropertyDescriptorsChecked();
        } catch (IntrospectionException e) {
            return null;
        }
    }
}
