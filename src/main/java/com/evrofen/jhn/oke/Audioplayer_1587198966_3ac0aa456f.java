/*
 * Shows the current playlist as a two-column grid of track titles and shows a tapped track's tags
 * in a dialog. onCreate registers a local receiver and asks the playlist manager service to load
 * the saved playlist. A not-loaded reply starts an expansion from string-array resources, and any
 * other reply fills the grid. A tap shows a progress dialog and reads the track on a new thread.
 * The results come back through the main-thread handler to the static helpers, which fill the
 * fields and the views of dialog 2.
 */
package com.evrofen.jhn.oke;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: shows the tracks of the current playlist in a grid, and the info of a tapped
 * track in dialog 2. The first start builds the playlist from the string arrays and saves it,
 * later starts load it.
 */
public class Audioplayer_1587198966_3ac0aa456f extends Activity {
    /** The private file that keeps the playlist */
    static final String PLAYLIST_FILENAME = "playlist_first";
    /**
     * The id given to the playlist that expandPlaylist makes.
     */
    static final String PLAYLIST_ID = "first";
    /** Column count of the grid, as requested from ColumnGridLayoutManager */
    static final int GRID_COLUMNS = 2;

    /**
     * Every action this activity sends or listens for starts with this prefix.
     */
    private static final String PREFIX =
            Audioplayer_1587198966_3ac0aa456f_PlaylistManager.getActionPrefix();

    /** The file whose comment could not be loaded, set by TrackLoadListener */
    String errorMessage;
    /** The info of the track that dialog 2 shows */
    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
    String comment = "";
    String path = "";
    /** Whether the fields above hold a track's info */
    boolean hasInfo;

    /** The tracks the grid shows */
    final List<AudioItem> items = new ArrayList<>();
    final TrackAdapter adapter = new TrackAdapter();
    RecyclerView grid;
    /** The content of dialog 2, once it is created */
    View trackInfoView;
    /**
     * Bound to the main looper, so the reading thread can hand its results to the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only PLAYLIST_NOT_LOADED starts an expansion; PLAYLIST_LOADED and PLAYLIST_EXPANDED
            // both fill the grid from the manager's current playlist.
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showTracks(Audioplayer_1587198966_3ac0aa456f_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, GRID_COLUMNS));
        grid.setAdapter(adapter);
        setContentView(grid);
        // Registering first means the receiver is in place before any reply to the load can be
        // sent.
        IntentFilter filter = new IntentFilter();
        filter.addAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(Audioplayer_1587198966_3ac0aa456f_PlaylistManager.createLoadIntent(
                this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering keeps late replies from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Makes a new current playlist and has PlaylistManager B add the tracks of the string arrays
     * to it, then save it.
     */
    private void expandPlaylist() {
        Audioplayer_1587198966_3ac0aa456f_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.playlist_name)));
        Intent intent = new Intent(PREFIX + "action.EXPAND", null,
                this, Audioplayer_1587198966_3ac0aa456f_PlaylistManager.class);
        // The four arrays are passed as resource ids, not as contents, and SAVE_AFTER_EXPANDING
        // goes with PLAYLIST_FILENAME, the same file that onCreate asks to load on later starts.
        intent.putExtra(Audioplayer_1587198966_3ac0aa456f_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.playlist_files);
        intent.putExtra(Audioplayer_1587198966_3ac0aa456f_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.playlist_titles);
        intent.putExtra(Audioplayer_1587198966_3ac0aa456f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.playlist_descriptions);
        intent.putExtra(Audioplayer_1587198966_3ac0aa456f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.playlist_track_types);
        intent.putExtra(Audioplayer_1587198966_3ac0aa456f_PlaylistManager.EXTRA_FILENAME,
                PLAYLIST_FILENAME);
        intent.putExtra(
                Audioplayer_1587198966_3ac0aa456f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /** Shows the playlist's tracks in the grid, each with the path of its file in the app. */
    private void showTracks(Playlist playlist) {
        // The grid is rebuilt from scratch on every reply, so showing the same playlist twice adds
        // no duplicates.
        items.clear();
        // trackTitles must be at least as long as trackFiles, since both are read at the same
        // index; for example, a file "a.mp3" at index 0 shows trackTitles[0] with the path
        // getFilesDir()/a.mp3.
        for (int i = 0; i < playlist.trackFiles.length; i++) {
            items.add(new AudioItem(playlist.trackTitles[i],
                    new File(getFilesDir(), playlist.trackFiles[i]).getPath()));
        }
        adapter.notifyDataSetChanged();
    }

    /** Shows dialog 3 and reads the track's info off the main thread. */
    void showTrackInfo(AudioItem item) {
        // Dialog 3 cannot be cancelled, so it stays until it is dismissed, and reading on a
        // separate thread keeps the main thread free while it shows.
        showDialog(3);
        new Thread(() -> readTrack(item)).start();
    }

    /**
     * Reads the track's file: the info goes to dialog 2 on the main thread, then its comment is
     * loaded and put in.
     */
    private void readTrack(AudioItem item) {
        // A missing file is not read; only the item is handed to the main thread.
        if (!new File(item.path).exists()) {
            handler.post(new ShowTrackInfoTask(this, item));
            return;
        }
        final TrackInfo trackInfo;
        try {
            trackInfo = TrackInfo.read(item.path);
        } catch (IOException | RuntimeException e) {
            handler.post(new TrackInfoErrorTask(this));
            return;
        }
        final TrackInfoListener listener = new TrackInfoCallback(this, item);
        handler.post(() -> listener.onTrackInfo(trackInfo));
        // run() is called directly, so the comment is loaded on this same background thread after
        // the info has been posted.
        new TrackCommentLoader(item.path, new TrackLoadListener(this, item), handler).run();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only the first time each id is shown, so the view is inflated once
        // and later tracks are written into it through updateTrackFields.
        if (id == 2) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            // The values are written right away because setField skipped them while trackInfoView
            // was still null.
            updateTrackFields(this);
            refreshTrackView(this);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track));
            dialog.setIndeterminate(true);
            // Because the dialog is not cancelable, the back key cannot close it while the track
            // is read.
            dialog.setCancelable(false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Puts a loaded comment into dialog 2, if it still shows the item's track. */
    static void applyLoadedTrack(Audioplayer_1587198966_3ac0aa456f activity, AudioItem item,
            TrackComment trackComment) {
        // Both checks drop a comment that arrives late: after clearDisplay hasInfo is false, and
        // once another track's info has been put in, path no longer matches the item's.
        if (activity.hasInfo && item.path.equals(activity.path)) {
            activity.comment = trackComment.text;
            updateTrackFields(activity);
            refreshTrackView(activity);
        }
    }

    /** Empties the track info, before another track's info is put in. */
    static void clearDisplay(Audioplayer_1587198966_3ac0aa456f activity) {
        // With hasInfo false, applyLoadedTrack ignores comments until new info is put in.
        activity.hasInfo = false;
        activity.title = "";
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.path = "";
    }

    /** Writes the track info into the views of dialog 2, once it is created. */
    static void updateTrackFields(Audioplayer_1587198966_3ac0aa456f activity) {
        setField(activity, R.id.track_title, R.string.track_title, activity.title);
        setField(activity, R.id.track_artist, R.string.track_artist, activity.artist);
        setField(activity, R.id.track_album, R.string.track_album, activity.album);
        setField(activity, R.id.track_genre, R.string.track_genre, activity.genre);
        setField(activity, R.id.track_comment, R.string.track_comment, activity.comment);
        setField(activity, R.id.track_path, R.string.track_path, activity.path);
    }

    /** Hides the rows of dialog 2 that are empty. The title and the path always show. */
    static void refreshTrackView(Audioplayer_1587198966_3ac0aa456f activity) {
        showRow(activity, R.id.track_artist, activity.artist);
        showRow(activity, R.id.track_album, activity.album);
        showRow(activity, R.id.track_genre, activity.genre);
        showRow(activity, R.id.track_comment, activity.comment);
    }

    private static void setField(Audioplayer_1587198966_3ac0aa456f activity, int viewId,
            int formatId, String value) {
        // Before dialog 2 is first created there are no views, and the values stay only in the
        // fields.
        if (activity.trackInfoView != null) {
            TextView view = activity.trackInfoView.findViewById(viewId);
            // getString puts the value into the format resource's placeholder.
            view.setText(activity.getString(formatId, value));
        }
    }

    private static void showRow(Audioplayer_1587198966_3ac0aa456f activity, int viewId,
            String value) {
        if (activity.trackInfoView != null) {
            activity.trackInfoView.findViewById(viewId)
                    .setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /** A cell of the grid: the title of a track. */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TrackHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }

    /** Makes a cell for each track; a tap shows the track's info. */
    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Sizes are in dp and are converted to pixels; at density 1.5 a cell is 144 px tall
            // with 6 px margins, the int cast dropping any fraction.
            final float density = getResources().getDisplayMetrics().density;
            TextView text = new TextView(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (96 * density));
            params.setMargins((int) (4 * density), (int) (4 * density),
                    (int) (4 * density), (int) (4 * density));
            text.setLayoutParams(params);
            text.setGravity(Gravity.CENTER);
            text.setBackgroundColor(0xffd8e4f0);
            text.setTextColor(0xff202020);
            return new TrackHolder(text);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = items.get(position);
            holder.text.setText(item.title);
            // The listener is set on every bind because holders are reused for other positions; it
            // captures the item at this position.
            holder.text.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
