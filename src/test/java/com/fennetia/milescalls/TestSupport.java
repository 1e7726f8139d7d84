package com.fennetia.milescalls;

import java.lang.reflect.Field;

/** Shared set-up for tests: each test gets a fresh application, so the settings singleton must go. */
public class TestSupport {
    public static void resetPreferences() {
        try {
            Field instance = AppPreferences.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
