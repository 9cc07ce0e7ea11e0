/*
 * Harness that runs the app under Robolectric and plays the system's role. It creates each service
 * once per reset and registers its binder so bindService reaches it. It starts every service the
 * app asked for, idles the loopers, and destroys services that stopped themselves while unbound.
 * The static services map and bound set are shared with the other test classes, which call reset,
 * then openScreen, then settle and show. show renders the screen as plain text (rows, cache files,
 * notifications, open dialogs and the latest toast), and tests assert on that text.
 */
package com.brirenex.lgudjsiulkentrungofln;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs the program in its host, Robolectric, as a user would: `mvn -q test -Dtest=PlayerLauncher`.
 * It starts the player screen, plays Android's part for the services that the app starts, and
 * prints what the screen shows. -Dtap=N taps row N (from 1), -Dlongpress=N long-presses it.
 * Surefire's default includes don't pick this class up, so `mvn test` doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher
{
    /** One instance of each service while the app runs, as Android keeps them. */
    static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Service types whose onBind returned a binder; settle never destroys these, even after they
     * stop themselves.
     */
    private static final Set<Class<?>> bound = new HashSet<>();

    @Test
    public void start()
    {
        ActivityController<AudioPlayerActivity> screen = openScreen();
        // Both properties count rows from 1, so each is reduced by one before the layout lookup.
        String tap = System.getProperty("tap");
        if (tap != null)
        {
            // the download's notification as each PROGRESS leaves it
            final Context app = RuntimeEnvironment.getApplication();
            // Prints the notification list on every PROGRESS broadcast, so the output traces the
            // download notification step by step.
            IntentFilter progress = new IntentFilter("com.brirenex.lgudjsiulkentrungofln.FileDownloader.broadcast.PROGRESS");
            progress.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    System.out.print(notifications(app));
                }
            }, progress);
            // Only a laid-out row has a view; a number past the visible rows gives null and the
            // click throws.
            rows(screen.get()).getLayoutManager().findViewByPosition(Integer.parseInt(tap) - 1).performClick();
            settle();
        }
        String row = System.getProperty("longpress");
        if (row != null)
        {
            View view = rows(screen.get()).getLayoutManager().findViewByPosition(Integer.parseInt(row) - 1);
            view.performLongClick();
            settle();
        }
        System.out.println(show(screen.get()));
    }

    /** A new app process: no services, broadcast receivers, playlist or cache maps yet. */
    static void reset() throws ReflectiveOperationException
    {
        // Static state survives between tests in the same JVM, so it is emptied here to stand for
        // a fresh process.
        services.clear();
        bound.clear();
        PlaylistManager.setCurrentPlaylist(null);
        for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")})
        {
            field.setAccessible(true);
            // Nulling the static fields makes the next LocalBroadcastManager.getInstance build a
            // new manager with no old receivers, and starts AudioCacheService with no cache maps.
            field.set(null, null);
        }
    }

    /** Builds the player screen, with the cache service it binds, and lets it settle. */
    static ActivityController<AudioPlayerActivity> openScreen()
    {
        // The cache service is created and its binder registered before the activity exists, so
        // the bind made during start-up finds it.
        service(AudioCacheService.class, new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        // setup() takes the activity through its start-up lifecycle to a resumed, visible screen.
        ActivityController<AudioPlayerActivity> screen = Robolectric.buildActivity(AudioPlayerActivity.class).setup();
        settle();
        return screen;
    }

    /** Starts the services that the app asked for and idles every looper, until the app is quiet. */
    static void settle()
    {
        Application app = RuntimeEnvironment.getApplication();
        // At most 100 rounds, so work that keeps re-posting itself ends the loop instead of
        // hanging; settle then returns without an error.
        for (int round = 0; round < 100; round++)
        {
            Intent intent;
            boolean started = false;
            // Drains the whole queue, including starts that an earlier start in this round added.
            while ((intent = shadowOf(app).getNextStartedService()) != null)
            {
                start(intent);
                started = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers())
            {
                // The main looper is idled last, below, and loopers whose thread has died are
                // skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                {
                    shadowOf(looper).idle();
                }
            }
            // Android destroys a started service that stopped itself and is not bound
            for (Class<?> type : new ArrayList<>(services.keySet()))
            {
                ServiceController<? extends Service> controller = services.get(type);
                ShadowService shadow = shadowOf(controller.get());
                // Any of the three shadow flags counts as stopped: stopSelf(), stopSelf(int) or
                // stopSelfResult(int).
                boolean stopped = shadow.isStoppedBySelf() || shadow.getStopSelfId() > 0 || shadow.getStopSelfResultId() > 0;
                if (stopped && !bound.contains(type))
                {
                    services.remove(type).destroy();
                    // with the service goes its foreground notification
                    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(shadow.getLastForegroundNotificationId());
                }
            }
            // Pending main-looper work is read before idling; a round ends settle only if it
            // started no service and the main looper had nothing queued. A round that starts a
            // service always runs another round.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (!started && !busy)
            {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void start(Intent intent)
    {
        try
        {
            // Reuses the running instance or creates one, then delivers the intent with flags 0
            // and start id 1, whichever start this is.
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
                    .withIntent(intent).startCommand(0, 1);
        }
        catch (ClassNotFoundException e)
        {
            // An intent naming a class that isn't on the classpath fails the run instead of being
            // skipped.
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, created the first time, with its binder registered. */
    static ServiceController<? extends Service> service(Class<? extends Service> type, Intent intent)
    {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null)
        {
            // Created once per reset, so onCreate and onBind run only the first time a type is
            // asked for; later calls return the same controller.
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
            IBinder binder = controller.get().onBind(intent);
            if (binder != null)
            {
                bound.add(type);
                // From here on, a bindService for this component gets this binder.
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                        intent.getComponent(), binder);
            }
        }
        return controller;
    }

    static RecyclerView rows(Activity screen)
    {
        return findRecycler(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order; returns the first RecyclerView found, or null if the tree
     * has none.
     */
    private static RecyclerView findRecycler(View view)
    {
        if (view instanceof RecyclerView)
        {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup)
        {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /** The app's notifications as they are now. */
    static String notifications(Context context)
    {
        StringBuilder out = new StringBuilder();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
        {
            // Progress values come from the extras; getInt gives 0 when a notification has no
            // progress.
            out.append("Notification: ").append(shadowOf(notification).getContentTitle()).append(' ')
                    .append(shadowOf(notification).getContentText()).append(' ')
                    .append(notification.extras.getInt(Notification.EXTRA_PROGRESS)).append('/')
                    .append(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX)).append('\n');
        }
        return out.toString();
    }

    /** What the screen shows: its rows, an open dialog's texts and the last toast. */
    static String show(Activity screen)
    {
        StringBuilder out = new StringBuilder(screen.getTitle() + "\n");
        RecyclerView list = rows(screen);
        // Counts only attached children, so the text lists laid-out rows, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            // An activated row is marked [*], which is how a long-pressed row shows.
            out.append(row.isActivated() ? "[*] " : "[ ] ")
                    .append(((TextView) row.findViewById(android.R.id.text1)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append('\n');
        }
        File[] cached = new File(AudioCacheMap.directory).listFiles();
        // listFiles gives null when the cache directory doesn't exist, and the loop condition then
        // prints no Cache lines.
        for (int i = 0; cached != null && i < cached.length; i++)
        {
            out.append("Cache: ").append(cached[i].getName()).append(", ").append(cached[i].length()).append(" bytes\n");
        }
        out.append(notifications(screen));
        // Robolectric's removeDialog forgets a dialog without dismissing it: only the screen's
        // registered dialogs count
        for (int id : new int[]{3, 2})
        {
            Dialog dialog = shadowOf(screen).getDialogById(id);
            if (dialog == null || !dialog.isShowing())
            {
                continue;
            }
            if (dialog instanceof ProgressDialog)
            {
                out.append("Dialog: ").append(shadowOf((ProgressDialog) dialog).getMessage()).append('\n');
            }
            else if (dialog instanceof AlertDialog)
            {
                out.append("Dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append('\n');
                // The alert's custom view is read as a TextView; a dialog with any other view
                // would throw ClassCastException here.
                out.append(((TextView) shadowOf((AlertDialog) dialog).getView()).getText()).append('\n');
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null)
        {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }
}
