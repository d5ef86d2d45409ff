package com.qualenix.spring.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the instances SpringInitializer created and hands them out by type.
 */
public class InstanceFactory {

    private static final List<Object> sInstances = new ArrayList<>();

    /**
     * The first registered instance that is a type (the class itself, a superclass or an
     * interface of it); null when there is none.
     */
    public static <T> T get(Class<T> type) {
        synchronized (sInstances) {
            for (Object instance : sInstances) {
                if (type.isInstance(instance)) {
                    return type.cast(instance);
                }
            }
        }
        return null;
    }

    public static void register(Object instance) {
        synchronized (sInstances) {
            sInstances.add(instance);
        }
    }
}
