/*
 * Builds the podcast part of the app for screen tests and gives them helpers that work its menus
 * the way a user would. The constructor resets the shared playlist and the cache maps and then
 * creates the cache and audio services through one ServiceHost, so that the services' binders are
 * registered before any screen binds. openPodcast goes from the launcher's options menu to the
 * podcast screen and waits on that host. The waits of the screen tests also go through that host,
 * which delivers service starts while it polls.
 */
package com.mivorio.dev453956.app913139;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import podcasthost.PodcastHost;

/**
 * The podcast screens as the app opens them, with the podcast host running, storage mounted, the
 * media player playing whatever it is given, and the app's services run by a ServiceHost.
 */
final class PodcastApp {
    /**
     * Every wait in the screen tests goes through this host, so service starts are delivered and
     * the looper advances while a condition is polled.
     */
    final ServiceHost host = new ServiceHost();
    final AudioCacheService cache;
    final AudioService player;

    PodcastApp() throws Exception {
        PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source gets a duration of 3600000 and a preparation delay of 10, so playback
        // works without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 10));
        // The current playlist is set to null and both cache file names are registered with null
        // before the services are created.
        Podcast35598_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Podcast35598_cache.dat", null);
        // Both services are created here, before any screen exists, so that their bind actions are
        // wired when the screens bind; the player answers the START and PLAY actions.
        cache = host.service(AudioCacheService.class, AudioCacheService.ACTION_START);
        player = host.service(AudioService.class, "com.mivorio.dev453956.app913139.audio.action.START",
                "com.mivorio.dev453956.app913139.audio.action.PLAY");
    }

    /** Opens the podcast screen from the launcher's options menu and waits for its episodes. */
    ActivityController<Podcast35598> openPodcast() throws Exception {
        // Performing the launcher's Podcast item only records a started activity, which is then
        // built and set up as a running Podcast35598.
        Activity home = Robolectric.setupActivity(Website686646.class);
        Menu menu = optionsMenu(home);
        for (int i = 0; i < menu.size(); i++) {
            if ("Podcast".equals(menu.getItem(i).getTitle().toString())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        ActivityController<Podcast35598> controller =
                Robolectric.buildActivity(Podcast35598.class, shadowOf(home).getNextStartedActivity()).setup();
        // Setup alone does not fill the list, so the wait runs the looper and the services until
        // three rows show, the adapter is set and the cache service answers a status query.
        host.await(() -> rows(controller.get()).getChildCount() == 3 && controller.get().recyclerView.getAdapter() != null
                && cache.getStatus("") != null);
        return controller;
    }

    static Menu optionsMenu(Activity activity) {
        // Idling the main looper first lets pending menu work reach the toolbar before its menu is
        // read.
        ShadowLooper.idleMainLooper();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static ViewGroup rows(Podcast35598 activity) {
        // The recycler view's first child is the container that holds the episode rows; row
        // indexes count inside it.
        return (ViewGroup) activity.recyclerView.getChildAt(0);
    }

    /** Long-presses a row and picks the context-menu entry with that title, as the window would. */
    static boolean pickFromContextMenu(Activity activity, View view, String title) {
        // The view fills a new context menu, and the first entry whose title matches goes to the
        // activity; the result is false when no entry has that title.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(item.getTitle().toString())) {
                return activity.onContextItemSelected(item);
            }
        }
        return false;
    }

    /**
     * Titles are joined in menu order with a comma and a space, for example "Cancel download,
     * Share"; the result is empty when the menu has no entries.
     */
    static String contextMenuTitles(Activity activity, View view) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        view.createContextMenu(menu);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(titles.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    /** Hands the app's next started activity to the system, for an activity of that class. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> activityClass) {
        // The intent is taken from the shadow's record of started activities, so each started
        // activity can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(activityClass, intent).setup();
    }
}
