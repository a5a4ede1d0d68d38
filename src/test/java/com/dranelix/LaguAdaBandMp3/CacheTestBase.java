/*
 * Gives Robolectric tests a shared harness: one receiver registered with LocalBroadcastManager
 * collects matching broadcasts into heard, and every service the test starts is tracked so that
 * stopServices can destroy it after the test. A test calls listen before the code under test
 * broadcasts, then await, which runs the main looper until the action arrives. runStarted takes
 * the service intents that the code started and runs each one as a created, started service.
 * idleUntil gives up quietly after about ten seconds, so the assertion in await is what reports a
 * missing action.
 */
package com.dranelix.LaguAdaBandMp3;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Hears local broadcasts, and runs the services that the code starts as Android would.
 */
abstract class CacheTestBase {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order and never cleared during a test, so heard(action) always returns the
     * first broadcast with that action and never a later one.
     */
    final List<Intent> heard = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    /**
     * LocalBroadcastManager outlives a test, so its services and receiver go with it.
     */
    @After
    public void stopServices() {
        for (ServiceController<?> controller : services)
            controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    ServiceController<AudioCacheService> startCacheService(String action) {
        return started(Robolectric.buildService(AudioCacheService.class, new Intent(action)));
    }

    private <T extends Service> ServiceController<T> started(ServiceController<T> controller) {
        // The controller is recorded before create, so stopServices destroys it even if create or
        // startCommand throws.
        services.add(controller);
        // Passes flags 0 and start id 1.
        return controller.create().startCommand(0, 1);
    }

    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // Intents without categories match either way, and broadcasts that carry the default
        // category also match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    Intent heard(String action) {
        for (Intent intent : heard) {
            if (action.equals(intent.getAction()))
                return intent;
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, while worker threads go on.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idle plus a 10 ms sleep, which is roughly ten seconds. The sleep
        // gives worker threads time to post their results to the main looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    Intent await(String action) throws InterruptedException {
        idleUntil(() -> heard(action) != null);
        assertNotNull(action, heard(action));
        return heard(action);
    }

    /**
     * Creates and starts the next service of that type that the code started.
     */
    <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        Intent intent;
        do {
            // Intents for services of other types are taken off the queue and dropped during the
            // search, so a later call cannot run them.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !type.getName().equals(intent.getComponent().getClassName()));
        assertNotNull(type.getName(), intent);
        return started(Robolectric.buildService(type, intent));
    }
}
