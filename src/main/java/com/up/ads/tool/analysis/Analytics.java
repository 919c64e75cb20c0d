package com.up.ads.tool.analysis;

import java.lang.reflect.Method;

/**
 * Calls a static method of an analysis SDK's entry class found by name at run time.
 */
class Analytics {
    static Object call(String className, String method, Object... args) {
        try {
            for (Method m : Class.forName(className).getMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(className + "." + method);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String text(Object value) {
        return value == null ? null : value.toString();
    }
}
