/*
 * Keeps one ServiceController per service class name in the running map, creating and starting
 * each on first use. start sends an intent to that controller, and pump takes the intents the app
 * has started from the shadow application and sends them through start, idling the main looper
 * between them. pumpUntil repeats pump until a condition holds. stop destroys and forgets every
 * controller, so the next start builds a fresh instance. The constructor creates AudioCacheService
 * first, so its binder is registered before anything binds to it.
 */
package com.dorvenex.pd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out: runs the services the app starts, one instance
 * a class as Android keeps them, connects a bind to AudioCacheService, and lets the main looper run.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services, so start ids run 1, 2, 3 across every startCommand, not per class.
     */
    private int startId;

    ServiceHost() {
        // The registered binder comes from this same instance, which service and start later
        // return for AudioCacheService.
        AudioCacheService cacheService = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // Keyed by class name, so create, and with it onCreate, runs only once per class until
        // stop clears the map; the unchecked cast holds because the key is taken from cls.
        return (T) running.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create()).get();
    }

    // Runs the intent in the one instance of its service's class, creating it first if needed.
    void start(Intent intent) {
        try {
            // Called only to make sure a controller exists; the lookup below uses the same
            // class-name key.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            // A component naming a class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
        running.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    // Runs every service started so far and delivers what the main looper holds.
    void pump() {
        // Advances the looper clock 20 ms, running tasks posted with delays inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent intent;
        // Each call removes one recorded intent; the loop keeps going because a started service
        // may start others.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Destroys the running services, as Android does once they stop.
    void stop() {
        running.values().forEach(ServiceController::destroy);
        running.clear();
    }

    // Pumps until done holds; fails after ten seconds.
    void pumpUntil(BooleanSupplier done) {
        // Wall-clock deadline, separate from the looper clock; the 10 ms sleep gives background
        // threads time between pumps.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
