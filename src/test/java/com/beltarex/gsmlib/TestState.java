/*
 * Clears static singletons between Robolectric tests and reinitializes the database manager, so
 * state from one test's application cannot leak into the next.
 */
package com.beltarex.gsmlib;

import com.beltarex.gsmlib.database.DatabaseHelper;
import com.beltarex.gsmlib.database.DatabaseManager;
import com.beltarex.gsmlib.util.SimManager;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests while it makes a new application for each: this
 * drops the singletons that hold the previous one, so each test starts as a fresh process would.
 */
public final class TestState {

    public static void reset() {
        try {
            // Dropped first, so nothing keeps a reference to the previous test's application.
            setStatic(SimManager.class, "instance", null);
            setStatic(DatabaseManager.class, "instance", null);
            // Re-created at once, so code that reaches the manager directly finds one bound to
            // this test's application.
            DatabaseManager.initialize(new DatabaseHelper());
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test loudly instead of leaving stale state
            // behind.
            throw new AssertionError(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
