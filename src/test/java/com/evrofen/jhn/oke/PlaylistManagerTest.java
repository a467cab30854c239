/*
 * Drives both playlist manager classes through the same scenarios. Each test builds intents from
 * the manager's own action prefix and fixed extra names, runs them on one service instance, and
 * checks the local broadcasts that come back, in order. The managers' static methods (current
 * playlist, status, action prefix) are reached by reflection, so one test body serves both
 * classes. Broadcasts pile up in received for the whole test, so the counts passed to run are
 * running totals. setUp clears the static current playlist, so every test starts without one.
 */
package com.evrofen.jhn.oke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Both PlaylistManagers, started with Intents as Android starts an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra names use this fixed prefix for both managers, while action names come from
     * getActionPrefix.
     */
    private static final String EXTRA = "com.evrofen.jhn.oke.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row is the single constructor argument, and the test name shows the class.
        return Arrays.asList(new Object[][] {
                {Audioplayer_1587197897_0f9707151e_PlaylistManager.class},
                {Audioplayer_1587198966_3ac0aa456f_PlaylistManager.class}});
    }

    private final Class<? extends IntentService> manager;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast in arrival order, never cleared within a test; run polls its size
     * while the receiver appends.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();

    public PlaylistManagerTest(Class<? extends IntentService> manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() throws Exception {
        // The cast passes null as one argument instead of a null varargs array, which would mean
        // no arguments at all.
        call("setCurrentPlaylist", (Object) null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // Lets broadcasts carrying CATEGORY_DEFAULT match; an intent with a category the filter
        // lacks would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist playlist = new Playlist("id1", "Mine");
        playlist.trackFiles = new String[] {"a.mp3", "b.mp3"};
        playlist.trackTitles = new String[] {"A", "B"};
        playlist.trackDescriptions = new String[] {"first", "second"};
        playlist.trackTypes = new String[] {"audio", "audio"};
        call("setCurrentPlaylist", playlist);
        // The save gives one broadcast, so the later load waits for a total of two.
        run(1, request("SAVE", "mine"));
        assertBroadcast(0, "PLAYLIST_SAVED", null);

        call("setCurrentPlaylist", (Object) null);
        run(2, request("LOAD", "mine"));
        assertBroadcast(1, "PLAYLIST_LOADED", null);
        // The loaded broadcast carries the id of the playlist read from the file.
        assertEquals("id1", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals("Mine", loaded.name);
        assertArrayEquals(playlist.trackFiles, loaded.trackFiles);
        assertArrayEquals(playlist.trackTitles, loaded.trackTitles);
        assertArrayEquals(playlist.trackDescriptions, loaded.trackDescriptions);
        // A successful load leaves the stored status at FRESH.
        assertEquals(PlaylistStatus.FRESH, call("readStatus", context));
    }

    @Test
    public void expandAddsArrayTracksAndSaves() throws Exception {
        call("setCurrentPlaylist", new Playlist("id2", "New"));
        Intent expand = request("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Expanding with save requested gives two broadcasts, expanded then saved.
        run(2, expand);
        assertBroadcast(0, "PLAYLIST_EXPANDED", null);
        assertBroadcast(1, "PLAYLIST_SAVED", null);
        // The expanded tracks can also be read through AudioService.playlist, not only through the
        // manager.
        assertArrayEquals(context.getResources().getStringArray(R.array.playlist_files),
                AudioService.playlist.trackFiles);

        call("setCurrentPlaylist", (Object) null);
        run(3, request("LOAD", "expanded"));
        assertBroadcast(2, "PLAYLIST_LOADED", null);
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertArrayEquals(context.getResources().getStringArray(R.array.playlist_titles),
                loaded.trackTitles);
        assertArrayEquals(context.getResources().getStringArray(R.array.playlist_files),
                loaded.trackFiles);
    }

    @Test
    public void cancelEndsLoadAndExpand() throws Exception {
        call("setCurrentPlaylist", new Playlist("id3", "Cancelled"));
        // CANCEL broadcasts nothing itself, so four intents give three broadcasts. The next load
        // and the next expand each report the cancellation, and the last load with an empty name
        // fails with ERROR_LOADING, just as an empty name does without a cancel.
        run(3, request("CANCEL", null), request("LOAD", "any"), request("EXPAND", "any"),
                request("LOAD", ""));
        assertBroadcast(0, "ERROR", "CANCELLED_LOADING");
        assertBroadcast(1, "ERROR", "CANCELLED_EXPANDING");
        assertBroadcast(2, "ERROR", "ERROR_LOADING");
    }

    @Test
    public void loadReportsWhyNothingLoaded() throws Exception {
        call("setCurrentPlaylist", new Playlist("id4", "Old"));
        run(1, request("SAVE", "old"));
        try (FileOutputStream out = context.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3});
        }
        // By now the save is at least 20 ms old, so the 10 ms maximum age below marks it STALE.
        Thread.sleep(20);
        // Index 0 is the earlier save, so four loads bring the total to 5. They are a missing
        // name, the stale file, the unreadable three-byte file, and an empty name, which gives
        // ERROR rather than PLAYLIST_NOT_LOADED.
        run(5, request("LOAD", "missing"),
                request("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L),
                request("LOAD", "broken"),
                request("LOAD", ""));
        assertBroadcast(1, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        assertBroadcast(2, "PLAYLIST_NOT_LOADED", "STALE");
        assertBroadcast(3, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertBroadcast(4, "ERROR", "ERROR_LOADING");
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylist() throws Exception {
        // setUp cleared the current playlist, so both requests fail.
        run(2, request("EXPAND", "x"), request("SAVE", "x"));
        assertBroadcast(0, "ERROR", "ERROR_EXPANDING");
        assertBroadcast(1, "ERROR", "ERROR_SAVING");
    }

    private String prefix() throws Exception {
        return (String) call("getActionPrefix");
    }

    /** Calls one of the manager's static methods; both managers name them alike. */
    private Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with the name, so the name must not be overloaded;
        // invoking with a null target works only for static methods.
        for (java.lang.reflect.Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent request(String action, String filename) throws Exception {
        // An explicit intent naming the manager class, with the action built from the manager's
        // prefix.
        Intent intent = new Intent(prefix() + "action." + action, null, context, manager);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts one service with the intents, then waits until count broadcasts in all arrived. */
    private void run(int count, Intent... intents) throws Exception {
        // Built with the first intent and created once, so every intent reaches the same instance,
        // like repeated startService calls to a running service; start ids run 1, 2, … in the
        // given order.
        ServiceController<? extends IntentService> service =
                Robolectric.buildService(manager, intents[0]).create();
        for (int i = 0; i < intents.length; i++) {
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        long end = System.currentTimeMillis() + 10000;
        // Idles the main looper, where local broadcasts are delivered, for up to 10 s until count
        // broadcasts in total have arrived, including those from earlier runs in the test.
        while (received.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails if fewer than count have arrived, and also if more have arrived by this point.
        assertEquals(count, received.size());
    }

    private void assertBroadcast(int index, String name, String status) throws Exception {
        Intent intent = received.get(index);
        assertEquals(prefix() + "broadcast." + name, intent.getAction());
        // The status extra is only compared when one is given.
        if (status != null) {
            assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
        }
    }
}
