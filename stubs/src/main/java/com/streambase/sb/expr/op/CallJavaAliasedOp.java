// Stand-in for the engine's aliased Java function call: binds by reflection to a public static method of a holder class.
package com.streambase.sb.expr.op;

import com.streambase.sb.CompleteDataType;
import com.streambase.sb.Tuple;
import com.streambase.sb.expr.ExprException;
import com.streambase.sb.util.Location;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

public class CallJavaAliasedOp {

    private final Method method;
    private final CompleteDataType[] argTypes;
    private final CompleteDataType returnType;

    public CallJavaAliasedOp(Location location, Class<?> holder, String javaMethodName, CompleteDataType[] argTypes,
            CompleteDataType returnType, boolean ignored) throws ExprException {
        this.argTypes = argTypes.clone();
        this.returnType = returnType;
        this.method = find(holder, javaMethodName);
    }

    private Method find(Class<?> holder, String name) throws ExprException {
        for (Method m : holder.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == argTypes.length && fits(m.getReturnType(), returnType)) {
                boolean ok = true;
                for (int i = 0; i < argTypes.length && ok; i++) {
                    ok = fits(m.getParameterTypes()[i], argTypes[i]);
                }
                if (ok) {
                    return m;
                }
            }
        }
        throw new ExprException("no public static method " + holder.getName() + "." + name + " for the declared types");
    }

    private static boolean fits(Class<?> c, CompleteDataType t) {
        switch (t.getDataType()) {
        case BOOL:
            return c == boolean.class || c == Boolean.class;
        case INT:
            return c == int.class || c == Integer.class;
        case LONG:
            return c == long.class || c == Long.class;
        case DOUBLE:
            return c == double.class || c == Double.class;
        case STRING:
            return c == String.class;
        case BLOB:
            return c == byte[].class;
        case TIMESTAMP:
            return c == java.sql.Timestamp.class;
        case TUPLE:
            return c == Tuple.class;
        case LIST:
            return c == List.class;
        default:
            return c == Object.class;
        }
    }

    // host side: the declared argument types
    public CompleteDataType[] getArgTypes() {
        return argTypes.clone();
    }

    // host side: the declared return type
    public CompleteDataType getReturnType() {
        return returnType;
    }

    // host side: calls the bound method; its failure becomes an ExprException
    public Object call(Object[] args) throws ExprException {
        try {
            return method.invoke(null, args);
        } catch (InvocationTargetException e) {
            throw failure(e.getCause());
        } catch (IllegalAccessException e) {
            throw failure(e);
        }
    }

    private ExprException failure(Throwable cause) {
        ExprException e = new ExprException(method.getName() + ": " + cause.getMessage());
        e.initCause(cause);
        return e;
    }
}
