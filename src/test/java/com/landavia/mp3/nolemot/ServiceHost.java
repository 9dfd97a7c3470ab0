/*
 * Gives tests a system-like host for services. An intent goes straight to onStartCommand of a
 * Robolectric-built service kept one per class, and local broadcasts of chosen actions are
 * appended to a list. await is the waiting loop: it forwards intents the app itself started to
 * their services and idles the main looper, so work posted back from worker threads gets
 * delivered. Call record before starting work, since broadcasts sent earlier are not captured.
 */
package com.landavia.mp3.nolemot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for the app's services under Robolectric: each intent that the app
 * starts goes to the one running instance of its service, and the local broadcasts it sends are
 * recorded. Make one per test.
 */
class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final Map<Class<?>, ServiceController<? extends Service>> services =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    /**
     * Pre-incremented in start, so onStartCommand gets start ids 1, 2, 3 and so on, never repeated
     * within a host.
     */
    private int startId;

    ServiceHost() {
        // LocalBroadcastManager keeps one instance per process; a new test starts with a new one.
        try {
            // The singleton field is cleared by reflection. Receivers from an earlier test then
            // stay on the old instance, and the next getInstance binds this test's application.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts of the given actions (with CATEGORY_DEFAULT). */
    ServiceHost record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match too; an intent
        // with no categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs on the main thread, so broadcasts sent from worker threads reach the list
                // only when the main looper is idled, as await does.
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    /** The running instance of the service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate once; later calls return the same instance, so state carries
            // over between intents to the same class.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Delivers an intent to its service's onStartCommand, as startService does. */
    void start(Intent intent) {
        try {
            // The class comes from the intent's component, so only explicit intents can be
            // delivered; an unknown class name becomes an AssertionError.
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Called directly on the caller's thread with flags 0; any work the service does
            // synchronously is finished on return.
            service(serviceClass).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers every intent the app has started since the last call. */
    void deliverStarted() {
        Intent intent;
        // Drains the app's queue of started intents; each goes to its class's instance, which is
        // created if needed.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
    }

    /**
     * Delivers started intents and runs the main looper until the condition holds; fails after
     * ten seconds.
     */
    void await(Callable<Boolean> condition) {
        // The deadline is only checked after a failed condition, so a condition already true
        // returns at once, without delivering or idling anything.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                deliverStarted();
                // Idling runs posted main-thread work such as broadcast dispatch; the 5 ms sleep
                // gives worker threads time between polls.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a recorded broadcast of the action and returns the first one. */
    Intent awaitBroadcast(final String action) {
        // Returns the earliest recorded match, which may predate this call; PlaylistManagerTest
        // removes consumed broadcasts for that reason.
        await(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Destroys the services this host made. */
    void destroy() {
        // Each controller runs its service's onDestroy; the map keeps the controllers, so
        // service() on this host still returns the destroyed instances.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
