// Stand-in for the platform's message bundle base: fills a class's public static String fields from
// "<class name with '/'>.properties".
package com.tibco.ep.dtm.logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class MessageBundle {
    public static void initializeMessages(Class<?> clazz) {
        String resource = clazz.getName().replace('.', '/') + ".properties";
        Properties props = new Properties();
        try (InputStream in = clazz.getClassLoader().getResourceAsStream(resource)) {
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (Field f : clazz.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && !Modifier.isFinal(mod)
                        && f.getType() == String.class && props.containsKey(f.getName())) {
                    f.set(null, props.getProperty(f.getName()));
                }
            }
        } catch (IOException | IllegalAccessException e) {
            throw new InternalErrorException("cannot read message resource " + resource, e);
        }
    }
}
