/*
 * Tests the audio player activity under Robolectric, which only records service starts, so
 * runUntil takes each recorded PlaylistManager intent, runs it by hand, then advances the main
 * looper until a condition holds. launch uses this to wait until the grid shows four titles. The
 * tests cover the first start expanding and saving the playlist and later starts loading it, the
 * landscape column count, the track info shown after a tap (from a built ID3 tag and shadow
 * metadata), and what TrackLoadListener records. State is shared across tests: start keeps every
 * controller in STARTED so destroy can tear them down, and reset clears the manager's static
 * current playlist before each test.
 */
package com.evrofen.jhn.oke;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * The grid must show exactly these four titles, in this order, after launch; launch waits for
     * four children.
     */
    static final List<String> TITLES = Arrays.asList("Morning", "Harbour", "Night Train", "Last Call");
    /**
     * Every controller built by start, kept so destroy can tear them all down after each test.
     */
    static final List<ActivityController<?>> STARTED = new ArrayList<>();
    /**
     * Start id for each hand-run service command; it is static and never reset, so every command
     * in the run gets a new id.
     */
    static int startId;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // The manager keeps the current playlist in static state, so without clearing it a test
        // would begin with whatever playlist a previous test left behind.
        Audioplayer_1587198966_3ac0aa456f_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Destroys the activities, so that they stop receiving broadcasts. */
    @After
    public void destroy() {
        STARTED.forEach(ActivityController::destroy);
        // Cleared so the next test does not destroy these controllers a second time.
        STARTED.clear();
    }

    static Audioplayer_1587198966_3ac0aa456f start() {
        var controller = Robolectric.buildActivity(Audioplayer_1587198966_3ac0aa456f.class);
        STARTED.add(controller);
        // setup drives the activity through its start-up lifecycle to a visible state and returns
        // the live instance.
        return controller.setup().get();
    }

    /** Runs the started PlaylistManager services and the main looper until done holds. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 5 ms with a 10 second limit; done is checked first on each pass, so a
        // condition that is already true returns without running anything.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each recorded start intent is taken off the queue and run by hand on a freshly
            // created manager.
            var intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                Robolectric.buildService(Audioplayer_1587198966_3ac0aa456f_PlaylistManager.class,
                        intent).create().startCommand(0, ++startId);
            }
            // Advancing the main looper by 20 ms runs the broadcasts and posted callbacks waiting
            // on it, which is what updates the grid and dialogs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The titles that the grid shows. */
    static List<String> shown(Audioplayer_1587198966_3ac0aa456f a) {
        List<String> titles = new ArrayList<>();
        // Assumes every grid child is a TextView holding one title, in layout order.
        for (int i = 0; i < a.grid.getChildCount(); i++) {
            titles.add(((TextView) a.grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    static Audioplayer_1587198966_3ac0aa456f launch() throws InterruptedException {
        var a = start();
        // Four children means the playlist reached the grid, whether it was expanded from
        // resources or loaded from the saved file.
        runUntil(() -> shown(a).size() == 4);
        return a;
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistLaterStartsLoadIt() throws Exception {
        assertEquals(TITLES, shown(launch()));
        // The save can still be pending when the grid fills, so the test waits on the stored
        // status instead of asserting it at once.
        runUntil(() -> Audioplayer_1587198966_3ac0aa456f_PlaylistManager.readStatus(app)
                == PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath(Audioplayer_1587198966_3ac0aa456f.PLAYLIST_FILENAME).exists());

        // Clearing the in-memory playlist forces the second launch to read the saved file; FRESH
        // and the empty start queue show the load finished and left no further service start
        // queued.
        Audioplayer_1587198966_3ac0aa456f_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(TITLES, shown(launch()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1587198966_3ac0aa456f_PlaylistManager.readStatus(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void landscapeGridKeepsTheColumnWidthOfScreenWidthOverCount() {
        var a = start();
        // The recycler is twice the screen width and the count is 3. A column width of screenWidth
        // / 3 fits 2 * screenWidth / (screenWidth / 3) = 6 columns, so 6 shows the width was kept
        // and not the count.
        RecyclerView recycler = new RecyclerView(a);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(a, 3);
        recycler.setLayoutManager(manager);
        a.addContentView(recycler, new ViewGroup.LayoutParams(2 * ScreenUtils.getScreenWidth(a), 100));
        // Layout runs on the main looper, so the looper must idle before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    /** An ID3v2.3 tag with a UTF-16 COMM frame. */
    static byte[] id3(String comment) throws Exception {
        // Frame body: encoding byte 1 (UTF-16 with byte order mark), language eng, a one-character
        // description and its terminator, then the comment text. Java's UTF-16 encoder puts a byte
        // order mark before each string.
        var body = new ByteArrayOutputStream();
        body.write(new byte[] {1, 'e', 'n', 'g'});
        body.write("d\0".getBytes("UTF-16"));
        body.write(comment.getBytes("UTF-16"));
        var tag = new ByteArrayOutputStream();
        // Ten-byte tag header, then a ten-byte frame header. Each size goes only into its last
        // byte, so 10 + body must stay below 128. The tag size counts the frame header plus the
        // body, but not the tag header.
        tag.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) (10 + body.size())});
        tag.write(new byte[] {'C', 'O', 'M', 'M', 0, 0, 0, (byte) body.size(), 0, 0});
        body.writeTo(tag);
        return tag.toByteArray();
    }

    /**
     * Joins the text of the visible rows with |, so rows the activity hid for absent fields drop
     * out. A missing info view yields an empty string, so polling just continues.
     */
    static String info(Audioplayer_1587198966_3ac0aa456f a) {
        List<String> rows = new ArrayList<>();
        ViewGroup view = (ViewGroup) a.trackInfoView;
        for (int i = 0; view != null && i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getVisibility() == View.VISIBLE) {
                rows.add(((TextView) view.getChildAt(i)).getText().toString());
            }
        }
        return String.join("|", rows);
    }

    @Test
    public void tappedTrackShowsItsInfoAndComment() throws Exception {
        var a = launch();
        // Item files need not exist; writing the tag gives the comment loader a file to read,
        // while the retriever shadow supplies the other fields for the same path.
        String path = a.items.get(0).path;
        Files.write(new File(path).toPath(), id3("Live take"));
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Docks");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_GENRE, "Jazz");
        a.grid.getChildAt(0).performClick();
        Dialog reading = ShadowDialog.getLatestDialog();
        // The progress dialog is already showing right after the click, before any looper work
        // runs.
        assertTrue(reading instanceof ProgressDialog && reading.isShowing());
        // Waiting for the Comment row means the tag read has finished.
        runUntil(() -> info(a).contains("Comment"));
        // Once the read is done, no managed dialog with id 3 remains, and the latest dialog is a
        // showing AlertDialog.
        assertNull(shadowOf(a).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Title: Morning|Artist: Ann|Album: Docks|Genre: Jazz|Comment: Live take|Path: "
                + path, info(a));

        // No file: the title and the path only.
        a.grid.getChildAt(1).performClick();
        runUntil(() -> info(a).startsWith("Title: Harbour"));
        assertEquals("Title: Harbour|Path: " + a.items.get(1).path, info(a));

        // A file the retriever cannot read: the toast.
        String bad = a.items.get(2).path;
        Files.write(new File(bad).toPath(), new byte[] {1, 2});
        // The exception is keyed by the data source built from this path, so the retriever fails
        // when the activity reads it.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad),
                new IllegalArgumentException());
        a.grid.getChildAt(2).performClick();
        runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadListenerRecordsOnlyMissingAndUnreadableFiles() throws Exception {
        var a = start();
        File none = new File(a.getFilesDir(), "none");
        File plain = new File(a.getFilesDir(), "plain");
        File cut = new File(a.getFilesDir(), "cut");
        Files.write(plain.toPath(), "no tag in this file".getBytes());
        // The first 16 bytes end inside the frame header, so the tag claims more bytes than the
        // file holds.
        Files.write(cut.toPath(), Arrays.copyOf(id3("cut short"), 16));
        // -1 (no file) and -3 (broken tag) record the file, -2 (no comment) does not.
        for (File[] c : new File[][] {{none, none}, {plain, none}, {cut, cut}}) {
            // Each pair is the file to load and the path expected in errorMessage afterwards.
            // plain expects none's path because a file without a comment records nothing, and
            // errorMessage keeps the previous pass's value, so the order of the pairs matters.
            AudioItem item = new AudioItem("t", c[0].getPath());
            new TrackCommentLoader(item.path, new TrackLoadListener(a, item),
                    new Handler(Looper.getMainLooper())).run();
            // The loader runs on the test thread, but the listener's results go through a
            // main-looper handler, so the looper must idle before errorMessage is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1].getPath(), a.errorMessage);
        }
    }
}
