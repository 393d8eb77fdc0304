package com.SymeVo.healty.uswa99dev;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part that Robolectric leaves out: it creates each started or bound service
 * once, hands it the started intents (an IntentService's on a worker thread of its own, CANCEL
 * actions through onStartCommand at once; a bind recorded as a start is left out), registers the
 * bound services' binders, runs AsyncTasks on a counted pool and idles the main looper until no
 * work is left. Every data source plays for TRACK_MILLIS.
 */
final class DeviceHost {
    static final int TRACK_MILLIS = 30000;

    final List<Intent> delivered = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, ExecutorService> workers = new HashMap<>();
    private final AtomicInteger running = new AtomicInteger();
    private final ExecutorService tasks = Executors.newCachedThreadPool();
    private volatile Throwable failure;

    DeviceHost() {
        // Robolectric keeps static fields from test to test: start each test as a new process does.
        clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        Audio568514_PlaylistManager.setCurrentPlaylist(null);
        Audio568678_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(job -> submit(tasks, job));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AudioService answers every bind that no other service is registered for.
        AudioService audio = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    /** Opens a screen as a user does and waits for its list, laid out on a phone-sized window. */
    <A extends Activity> A open(Class<A> screen) {
        return open(Robolectric.buildActivity(screen));
    }

    <A extends Activity> A open(ActivityController<A> controller) {
        A activity = controller.setup().get();
        settle();
        layOut(activity);
        return activity;
    }

    static void layOut(Activity activity) {
        layOut(activity, 1280);
    }

    /** Lays the screen out in a window 720 pixels wide and this high. */
    static void layOut(Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, height);
    }

    static View row(Activity activity, int position) {
        layOut(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row, chooses the context menu's item with that title and settles. */
    void choose(Activity activity, int position, String title) {
        pick(activity, position, title);
        settle();
    }

    /** Long-presses a row and chooses the context menu's item with that title. */
    void pick(Activity activity, int position, String title) {
        row(activity, position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int k = 0; k < items.getCount(); ++k) {
            if (title.equals(String.valueOf(((MenuItem) items.getItem(k)).getTitle()))) {
                shadowOf(menu).clickOnItem(k);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    /**
     * Rotates the screen. Robolectric's activity shadow keeps managed dialogs out of the saved
     * state, so the system's part is played here: the managed dialog that showed (2, track info, or
     * 3, its progress) is shown again in the new activity, which prepares it as after a rotation.
     */
    void rotate(ActivityController<? extends Activity> controller) {
        android.app.Dialog showing = ShadowDialog.getLatestDialog();
        int id = showing == null || !showing.isShowing() ? 0 : showing instanceof android.app.ProgressDialog ? 3 : 2;
        controller.recreate();
        if (id != 0) {
            controller.get().showDialog(id);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = IntentService.class.isAssignableFrom(type)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) type).create().get()
                    : Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Hands out the intents started so far, without waiting for their work. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            delivered.add(intent);
            final Service service = service(classOf(intent));
            // Robolectric records binds as starts too; the app starts its plain services with an action.
            if (intent.getAction() == null && !(service instanceof IntentService)) {
                continue;
            }
            if (service instanceof IntentService && !String.valueOf(intent.getAction()).endsWith(".CANCEL")) {
                final Intent work = intent;
                ExecutorService worker = workers.get(service.getClass());
                if (worker == null) {
                    worker = Executors.newSingleThreadExecutor();
                    workers.put(service.getClass(), worker);
                }
                submit(worker, () -> handle((IntentService) service, work));
            } else {
                service.onStartCommand(intent, 0, delivered.size());
            }
        }
    }

    /** Delivers, runs and idles until nothing is left to do. */
    void settle() {
        waitFor(() -> false, 0);
    }

    /** Settles, or stops as soon as the condition holds; fails after timeoutMillis. */
    void waitFor(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + (timeoutMillis > 0 ? timeoutMillis : 20000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (failure != null) {
                throw new AssertionError(failure);
            }
            if (done.getAsBoolean()) {
                return;
            }
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (timeoutMillis == 0 && running.get() == 0 && shadowOf(app).peekNextStartedService() == null
                    && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            sleep(5);
        }
        if (timeoutMillis > 0) {
            throw new AssertionError("timed out waiting");
        }
    }

    private void submit(ExecutorService executor, Runnable job) {
        running.incrementAndGet();
        executor.execute(() -> {
            try {
                job.run();
            } catch (RuntimeException | Error e) {
                failure = e;
            } finally {
                running.decrementAndGet();
            }
        });
    }

    private static void handle(IntentService service, Intent intent) {
        try {
            Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearStatic(Class<?> type, String field) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
