/*
 * Drives services under Robolectric: runServices drains the queue of services the app asked to
 * start and delivers each intent to one ServiceController per class, creating it on first use.
 * bind registers a created service's binder with the shadow application so bindService calls
 * receive it, and the same map entry receives later starts. runUntil interleaves service starts,
 * main-looper time and real sleeps so that worker threads can progress. Tests read services and
 * counts back from the map and the started list.
 */
package com.mivorio.dev137436.app239156;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the system for tests and the launcher: starts the services that the app
 * starts, one instance a service as Android keeps it, and runs the main looper.
 */
public final class AppHarness {

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increases with every start, so each startCommand gets a distinct id from 1 up.
     */
    private int startId;
    /** Every intent that started a service, in order. */
    public final List<Intent> started = new ArrayList<>();

    /** Starts the services that the app has asked for since the last call. */
    @SuppressWarnings("unchecked")
    public void runServices() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // getNextStartedService removes the intent it returns, so this loop delivers each intent
        // once.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            started.add(intent);
            try {
                // The intent must name its component; the class is loaded from that name.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> controller = services.get(type);
                // Only the first start creates the service; later starts reach the same instance,
                // so onCreate runs once per class.
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Lets the app bind the service: creates it, as a bind with BIND_AUTO_CREATE does, and hands
     * its binder to the screens that bind it. Starts reach the same instance.
     */
    public AppHarness bind(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Replaces any controller that an earlier start or bind put in the map for this class.
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                controller.get().onBind(new Intent(app, type)));
        return this;
    }

    /**
     * Lets the app bind the service with intents of this action only; binds of other intents reach
     * the service given to {@link #bind(Class)}.
     */
    public AppHarness bind(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type, controller);
        ComponentName name = new ComponentName(app, type);
        // This binder answers only intents whose action and component match the given ones.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                name, controller.get().onBind(new Intent(app, type)));
        return this;
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Runs services and the main looper, with the clock going on as it does in real time, until
     * the condition holds; false at the time limit.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            runServices();
            // Advances the main looper's clock by 20 ms and runs what falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            // Checked after the condition, so a condition met on the last pass still returns true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // A real pause, so background threads move on between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Ends the services, as the system does when the app's process ends. */
    public void destroyServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Cleared so that service() returns null and the next start creates a new instance.
        services.clear();
    }

    /** How many times the service has been started. */
    public int startCount(Class<? extends Service> type) {
        int count = 0;
        for (Intent intent : started) {
            // Counts across every runServices call, matching by class name.
            count += intent.getComponent().getClassName().equals(type.getName()) ? 1 : 0;
        }
        return count;
    }

    /** Runs services and the main looper for a while. */
    public void run(long millis) {
        // The condition never holds, so the loop runs until the time passes.
        runUntil(() -> false, millis);
    }

    /** Long-presses the view and picks the context menu's entry, as a user does. */
    public static void pick(View view, String entry) {
        view.performLongClick();
        // The long press is expected to have shown an AlertDialog with a list.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(entry)) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }
}
