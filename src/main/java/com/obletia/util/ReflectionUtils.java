/*
 * Reads an int field by name through reflection, falling back to Integer.MAX_VALUE, the same
 * unknown marker that CellIdentity uses.
 */
package com.obletia.util;

import java.lang.reflect.Field;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Reads an int field declared on the object's class or a superclass; Integer.MAX_VALUE when
     * there is none or it can't be read.
     */
    public static int getIntField(Object target, String name) {
        // Walks from the runtime class up to Object. A null target skips the loop.
        for (Class<?> type = target == null ? null : target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // Fields of type byte, short or char widen to int. A long or object field throws
                // and gives Integer.MAX_VALUE.
                return field.getInt(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                return Integer.MAX_VALUE;
            }
        }
        return Integer.MAX_VALUE;
    }
}
