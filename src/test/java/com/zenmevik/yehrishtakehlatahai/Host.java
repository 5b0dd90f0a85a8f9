package com.zenmevik.yehrishtakehlatahai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Hosts the activity under test as the system would: binds its services, runs those it starts, picks its menus. */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** The bound services, held here because their binders hold them weakly; null where unbindable */
    AudioService player;
    AudioCacheService cache;
    private FileDownloader downloader;
    /** The activity last started */
    Activity activity;

    /** A host with a fresh broadcast manager: the old one is process-wide and keeps earlier activities' receivers */
    Host() {
        try {
            // Nulling the static instance makes the next getInstance build a new manager.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Binds those of the player and the cache service given for real, the player for any intent
     * (a play intent may bind it too); the others are unbindable.
     */
    Host bind(Class<?>... real) {
        List<Class<?>> bound = Arrays.asList(real);
        // The player binds for any intent. The cache service binds only for its START action.
        player = bind(AudioService.class, bound.contains(AudioService.class));
        cache = bind(AudioCacheService.class, bound.contains(AudioCacheService.class));
        return this;
    }

    private <T extends Service> T bind(Class<T> type, boolean real) {
        ComponentName name = new ComponentName(app, type);
        if (!real) {
            // bindService for this component then fails, as for a service that cannot be bound.
            shadowOf(app).declareComponentUnbindable(name);
            return null;
        }
        // Services are only created here, not started; pump feeds them their start intents.
        T service = Robolectric.buildService(type).create().get();
        if (type == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(
                "com.zenmevik.yehrishtakehlatahai.AudioCache.action.START", null, app, type), name, service.onBind(null));
        }
        return service;
    }

    /** Starts the activity with the intent and runs the services it starts. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        T started = Robolectric.buildActivity(type, intent).setup().get();
        activity = started;
        pump();
        return started;
    }

    /** Runs what the main looper has due. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services started so far, and what they lead to: the bound ones and the downloader
     * through onStartCommand, the intent services through onHandleIntent; starts of unbindable
     * services are dropped. Returns a tone service start, left unrun with the later ones, else null.
     */
    Intent pump() {
        idle();
        // Idling after each service lets the broadcasts and starts it caused run before the next
        // start is taken.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(SetRingtoneService.class.getName())) {
                // Stops at the tone service and leaves it and later starts queued for the caller.
                return i;
            } else if (name.equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    // One downloader is kept across starts so its state carries from one request
                    // to the next.
                    downloader = Robolectric.buildService(FileDownloader.class).create().get();
                }
                downloader.onStartCommand(i, 0, 1);
            } else if (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName())) {
                Service bound = name.equals(AudioService.class.getName()) ? player : cache;
                // A null service is unbindable, and its start is dropped.
                if (bound != null) {
                    bound.onStartCommand(i, 0, 1);
                }
            } else {
                try {
                    // Any other started class must be an IntentService, or asSubclass throws. Each
                    // intent gets a fresh instance, destroyed afterwards.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), i)
                        .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    /** Pumps until the condition holds, for ten seconds at the most. */
    void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, not looper time. The sleep leaves room for work on
        // other threads.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity's track list, laid out so that every row is there. */
    RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring with unspecified specs and a 2000 px tall layout makes the list bind a holder
        // for every row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /** The context-menu entry of a group that the row of a track opens, or null. */
    MenuItem entry(int index, int group) {
        // Each row fills the menu through its own context-menu listener, exactly as a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks that entry and runs what it starts; returns what pump returns. */
    Intent pick(int index, int group) {
        assertTrue(activity.onContextItemSelected(entry(index, group)));
        return pump();
    }

    /**
     * Records the local broadcasts prefix + name (default category), each as the name and, where
     * the broadcast has it, the extra's value.
     */
    List<String> record(String prefix, String extra, String... names) {
        // Copy-on-write lets a test read or clear the list between broadcasts without
        // concurrent-modification errors.
        List<String> got = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // A broadcast carrying the default category matches only if the filter lists it.
        // Broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String value = extra == null ? null : intent.getStringExtra(extra);
                // Strips the prefix and appends the extra's value after a space when present.
                got.add(intent.getAction().substring(prefix.length()) + (value != null ? " " + value : ""));
            }
        }, filter);
        return got;
    }
}
