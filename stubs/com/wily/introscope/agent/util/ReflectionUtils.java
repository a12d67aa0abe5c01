/* Stand-in for the Introscope agent (see README): reflection helpers. */
package com.wily.introscope.agent.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** The value of the named field of the object, looked up in the class and, if asked, its superclasses. */
    public static Object getFieldValueFromClass(Object object, Class<?> clazz, String name, boolean searchSuperclasses)
            throws Exception {
        for (Class<?> c = clazz; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }
}
