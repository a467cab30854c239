package com.evrofen.jhn.oke;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1587198966_3ac0aa456f_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread. setStatus also copies it to shared
     * preferences for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    /** Store used for the current load or save */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Set only by an expand. onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The only Playlist that has been loaded or expanded by a PlaylistManager */
    private static Playlist currentPlaylist;

    /**
     * IntentService constructor. Subclass must implement {@link #onHandleIntent(Intent)}.
     */
    public Audioplayer_1587198966_3ac0aa456f_PlaylistManager() {
        // IntentService uses this as the name of its worker thread.
        super("Audioplayer_1587198966_3ac0aa456f_PlaylistManager");
    }

    /**
     * Every ACTION_ and BROADCAST_ACTION_ string below begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.";
    }

    /**
     * Create an Intent to load a playlist from a file, using a PlaylistManager
     * @param context A context from which the Intent is created
     * @param filename The name of the file storing the playlist
     * @return The Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null,
                context, Audioplayer_1587198966_3ac0aa456f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, so an old playlist is
        // still returned. Without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager";

    /** Key under which the status is kept in the shared preferences */
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR =
            "com.evrofen.jhn.oke.Audioplayer_1587198966_3ac0aa456f.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.evrofen.jhn.oke.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.evrofen.jhn.oke.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.evrofen.jhn.oke.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evrofen.jhn.oke.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Flag to use to cancel anything this current PlaylistManager is doing. */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, because every broadcast method uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is not marked cancelled while the status is SAVING, so a save still in progress
        // is not interrupted here.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     *
     * Set flag for attempting to cancel
     *
     * @param intent the Intent the service was started with
     * @param flags passed on to the superclass
     * @param startId passed on to the superclass
     * @return the superclass's result
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread. Cancel must be handled here, because onHandleIntent only sees
        // the cancel intent after the current load, expand or save has finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued. onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    static PlaylistStatus readStatus(ContextWrapper context){
        // UNKNOWN when nothing has been saved yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (sharedPref != null && sharedPref.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void saveStatus(String name, PlaylistStatus playlistStatus){
        SharedPreferences sharedPref = getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES_NAME,Context.MODE_PRIVATE);
        if(sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null){
                editor.putString(name, playlistStatus.name());
                // commit writes synchronously, so readStatus in any component sees the new value
                // once setStatus returns.
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static and unsynchronized. It is shared by all service instances and callers in the process.
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // Tell listeners the playlist was loaded
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so receivers calling getCurrentPlaylist see this playlist.
        setCurrentPlaylist(playlist); // side-effect
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        // Tell listeners the playlist was saved
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist); // side-effect
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the current status, so callers must call setStatus before this to give the right
        // cause.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS_KEY,status);
    }

    /**
     * @param context a Context of the currently running Service
     * @return true only if currently loading or expanding the playlist
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Processes what to do with an Intent.
     * Loading calls {@link #loadPlaylist(String, long)} to get the
     * playlist, then sends a LocalBroadcast with the result.
     *
     * @param intent the rest of which was specified in {@link
     *               #createLoadIntent(Context, String)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Get filename and maximum age for existing playlist from Intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename gives ERROR_LOADING without touching storage.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, and it wins even if a
                    // playlist was loaded.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // get the last Playlist loaded, if one and only one
                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.playlistId;
                    // get resource IDs for title, description and audioPath arrays
                    final int fileNamesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int fileTitlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // determine whether playlist is automatically saved at end of expanding
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding =
                            (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled && playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.playlistId, playlist.name);
                            if (playlistExpander != null) {
                                final String[] fileNamesInternal =
                                        resources.getStringArray(fileNamesResId);
                                final String[] fileTitles =
                                        resources.getStringArray(fileTitlesResId);
                                final String[] fileDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypeNames =
                                        resources.getStringArray(trackTypeResId);
                                // Reads the volatile field once. A cancel from onStartCommand
                                // still reaches this same expander object.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.artworkUri = playlist.artworkUri;
                                expander.attribution = playlist.attribution;
                                expandedPlaylist =
                                        expander.addTracks(fileNamesInternal,
                                        fileTitles, fileDescriptions, trackTypeNames)
                                                .build();
                            }
                        }
                    }
                    // Checked before the null result, so a user cancel is reported as
                    // CANCELLED_EXPANDING and not as an error.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // definitely cancelled by user, not an error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService and the broadcast both get the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs on the same worker thread after the broadcast. The status
                        // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename gives ERROR_SAVING.
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing - this is taken care of in onStartCommand(Intent, , )
            }
        }
    }

    /**
     * Load a Playlist from a file. If the playlist file is older than
     * maxAgeMillisecs, sets the status to STALE and returns null.
     * (If you want a stale playlist returned, set maxAgeMillisecs to 0.)
     *
     * @param filename String name of the file storing the playlist to load
     * @param maxAgeMillisecs Maximum age before a saved Playlist will be considered "stale"
     *
     * @return the loaded Playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // A new store for each load, so a cancel in onStartCommand reaches this load.
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // Taken before loading, so the time spent loading is not counted in the age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged, for
                // onHandleIntent to report. An aborted one returns null with ERROR_LOADING.
                if (playlistStore.isCancelled() || playlistStore.isAborted()) {
                    if (playlistStore.isAborted()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long ageMillisecs = currentTimeMillis - playlistStore.savedTimeMillis;
                    // A maximum age of 0 or less turns off this check. A negative age means the
                    // saved time is in the future, which also counts as stale. Example: saved 25 h
                    // ago gives an age of 90000000 ms, which is more than 86400000, so the status
                    // becomes STALE.
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Save playlist to internal storage.
     *
     * @param playlist The Playlist to save
     * @param filename The file to store the playlist in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Needs a non-null playlist and a non-empty filename. Otherwise it reports ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new store for each save, so cancels and onDestroy act on this save.
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send LocalBroadcast to say this playlist was saved.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
