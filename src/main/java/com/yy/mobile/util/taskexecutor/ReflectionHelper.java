/*
 * Reads a field by name, private ones included, walking from the object's runtime class up to
 * Object.
 */
package com.yy.mobile.util.taskexecutor;

import java.lang.reflect.Field;

public class ReflectionHelper {

    private static final String TAG = "ReflectionHelper";

    /**
     * The value of the named field, declared by the object's class or one of its superclasses;
     * null when there is no such field or it cannot be read.
     */
    public static Object getFieldValue(Object object, String fieldName) {
        // The most derived class that declares the name wins, so a subclass field hides a
        // superclass field of the same name; a null object throws NullPointerException here.
        for (Class<?> clazz = object.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                Logger.error(TAG, "getFieldValue " + fieldName, e);
                return null;
            }
        }
        return null;
    }
}
