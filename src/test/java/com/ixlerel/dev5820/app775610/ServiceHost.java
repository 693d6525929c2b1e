package com.ixlerel.dev5820.app775610;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric: keeps one running instance of
 * each service, hands it the intents that the app starts and the connections that it binds, and
 * runs the main looper.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    /** The intents the app binds with, which Robolectric also lists as started; they are not starts. */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();

    /** The running instance of {@code type}, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = running.get(type.getName());
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /**
     * Lets the app bind the running {@code type} with an intent of no action or of one of
     * {@code actions}.
     */
    void bind(Class<? extends Service> type, String... actions) {
        IBinder binder = service(type).onBind(new Intent(app, type));
        List<Intent> intents = new ArrayList<>();
        intents.add(new Intent(app, type));
        for (String action : actions) {
            intents.add(new Intent(action, null, app, type));
        }
        for (Intent intent : intents) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
            bindIntents.add(new Intent.FilterComparison(intent));
        }
    }

    /** Hands every started intent to its service, then runs the main looper, until nothing is left. */
    @SuppressWarnings("unchecked")
    void deliver() throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindIntents.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            if (service instanceof IntentService) {
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, intent));
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Delivers and runs the looper, letting 10 ms pass a round, until {@code done} holds, for at
     * most ten seconds.
     */
    void runUntil(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
