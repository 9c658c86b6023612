/*
 * Test helpers that do the system's part under Robolectric. The main looper runs only when idle or
 * advance is called, so every helper that starts work idles afterwards. bind registers a service's
 * binder so that the screen's bindService calls reach it, and tests bind before launch so the
 * screen finds the services on start. deliver replays the queue of started services into real
 * service objects.
 */
package com.mivorio.dev476632.app481810;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Does for the app under Robolectric what Android does: its main loop, binds, started services, context menus. */
final class AppHost {
    private AppHost() {
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long ms) {
        // Moves the looper clock forward and runs what falls due; this is how tests let playback
        // time pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main loop until the condition holds (true) or 10 s pass (false). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall time, not looper time, so work on other threads gets real time to
        // finish.
        long end = System.currentTimeMillis() + 10000;
        // The loop idles before every check, so tasks that other threads post are run as they
        // arrive.
        for (idle(); !condition.getAsBoolean(); idle()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** A fresh LocalBroadcastManager, as in a fresh process: the singleton outlives a test. */
    static void resetBroadcasts() throws ReflectiveOperationException {
        // Clearing the private static field makes the next getInstance call build a new manager
        // with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static <T extends Service> T create(Class<T> type) {
        return Robolectric.buildService(type).create().get();
    }

    /** Binds the podcast screen's intent for the service (the cache first: the audio one binds it too). */
    static <T extends Service> T bind(T service) {
        // The intent action is built from this name, so it must match what the screen binds; any
        // service that is not an AudioService is bound under the cache's action.
        String name = service instanceof AudioService ? "audio" : "AudioCache";
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.mivorio.dev476632.app481810." + name + ".action.START", null, app, service.getClass());
        // From here a bindService call with an equal intent connects to this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Binds the podcast screen's intents to new services; returns the audio one. */
    static AudioService bind() {
        bind(create(AudioCacheService.class));
        return bind(create(AudioService.class));
    }

    /** The screen's list, laid out on a 1080x4000 window. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out on a tall window makes the list create and attach a view for
        // each row, which findViewByPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static ActivityController<Podcast13122> launch() {
        return Robolectric.buildActivity(Podcast13122.class).setup();
    }

    /**
     * Hands over the intents the app started, idling after each: to the running service of the
     * intent's class among to, else to a new IntentService if to names its class; drops the rest.
     * Stops at the first one for until and returns it (null: none left).
     */
    static Intent deliver(Class<?> until, Object... to) {
        // Each pass takes the next queued start and idles after handling it, so intents that a
        // handler starts are queued and handled by the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
            // An intent with no component gets an empty name, so it matches no target and is
            // dropped.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (until != null && name.equals(until.getName())) {
                return intent;
            }
            for (Object target : to) {
                if (target instanceof Service && target.getClass().getName().equals(name)) {
                    ((Service) target).onStartCommand(intent, 0, 0);
                    break;
                } else if (target instanceof Class && ((Class<?>) target).getName().equals(name)) {
                    // The first matching target wins; the break keeps a second target from also
                    // getting the intent.
                    handle(((Class<?>) target).asSubclass(IntentService.class), intent);
                    break;
                }
            }
        }
        return null;
    }

    static void handle(Class<? extends IntentService> type, Intent intent) {
        // Runs a fresh IntentService through create, the intent's handling and destroy, for this
        // one intent.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
    }

    /** Long-presses the screen's row and picks the context menu entry with the given label. */
    static void contextMenu(Podcast13122 screen, int row, int label) throws Exception {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The platform's internal menu class is built by reflection, since no system code runs
        // here to show a context menu.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        // The row must already be laid out, for example by list, or findViewByPosition returns
        // null.
        recycler.getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are matched by their text against the label's string.
            if (item.getTitle().toString().equals(screen.getString(label))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("no " + screen.getString(label) + " for row " + row);
    }
}
