package com.oblalor.android;

import com.oblalor.android.lib.login.UserSessionStore;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test starts as a new process of the app would: before the application is created, the
 * app's own singletons and caches from an earlier test are dropped.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            // CommercialTracer keeps the first context it was given. Clearing instance makes the
            // next getInstance build one for this test's application; UserTracer is cleared the
            // same way.
            for (String name : new String[] {"UserTracer", "CommercialTracer"}) {
                field("com.oblalor.android.lib.usertrace." + name, "instance").set(null, null);
            }
            ((Map<?, ?>) field("com.oblalor.android.data.AppHelper", "cache").get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails at once instead of letting state leak between
            // tests.
            throw new AssertionError(e);
        }
        UserSessionStore.clearCachedLoginId();
    }

    private static Field field(String className, String name) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
