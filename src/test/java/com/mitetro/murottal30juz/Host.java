package com.mitetro.murottal30juz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android system's part in a Robolectric run: builds each service once, hands it the
 * intents that the app starts, lets a bindService reach AudioCacheService, and runs the main
 * looper while the services' worker threads go on.
 */
final class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Explicit component, used both to register the binder and to skip the bind among started
     * intents.
     */
    private final Intent bindIntent = new Intent(app, AudioCacheService.class);
    /**
     * Grows with every delivered start, so each onStartCommand gets a new id.
     */
    private int startId;

    Host() {
        // Each run is a new process: the receivers of an earlier run's services hear nothing.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Built first so the registered binder belongs to the instance that service() returns
        // later.
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(bindIntent.getComponent(), cache.onBind(bindIntent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // At most one instance per service class per Host.
        return (T) controller(type.getName()).get();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                // create() runs onCreate once; later intents go to this same controller.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /**
     * Hands each started intent to its service, then runs what is due on the main looper.
     */
    void step() {
        Intent intent;
        // Drains the queue, including services started while earlier intents were handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists the bindService intent among the started ones: a bind is no start.
            if (intent.filterEquals(bindIntent)) {
                continue;
            }
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
        // Runs main-looper tasks due now, such as local broadcasts and posts from worker threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records the local broadcasts of the given actions, as the app's receivers would get them.
     */
    List<Intent> record(String... actions) {
        // Synchronized, and readers lock it while iterating.
        final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if the filter holds every category it carries, so broadcasts with
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Steps until a recorded broadcast has the action, and returns the first such; null when none
     * came in ten seconds.
     */
    Intent waitFor(List<Intent> received, String action) {
        // A holder the lambda can write.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Iterating a synchronized list needs its lock held.
            synchronized (received) {
                for (Intent intent : received) {
                    // First in arrival order: an older broadcast of the same action wins, so
                    // callers who need the latest read the list.
                    if (intent.getAction().equals(action)) {
                        found[0] = intent;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /**
     * Steps until the condition holds, for ten seconds at most.
     */
    boolean waitFor(BooleanSupplier condition) {
        // The condition is checked after each step and before the deadline, so one that holds at
        // the last step still counts.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Lets worker threads progress between steps; about 500 steps at most in ten
                // seconds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and gives up as a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
