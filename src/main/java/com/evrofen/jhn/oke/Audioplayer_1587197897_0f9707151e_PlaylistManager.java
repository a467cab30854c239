/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread. Each stage writes its status to a private SharedPreferences file, so other components
 * can query it through readStatus and the isLoading, isSaving and isExpanding helpers. Results go
 * out as local broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which EXPAND and SAVE both act on, so a load or a setCurrentPlaylist call has to come first.
 * CANCEL is handled in onStartCommand on the main thread, where it sets flags that the worker
 * checks after each step.
 */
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
 * A service that loads, expands and saves playlists.
 * <p/>
 * This class defines a named intent and provides a static method that creates the intent. The
 * additional local broadcast messages are also defined in this class.
 */
public class Audioplayer_1587197897_0f9707151e_PlaylistManager extends IntentService {
    /**
     * Written only in onStartCommand and only ever set to true, so once a CANCEL arrives, every
     * later LOAD or EXPAND handled by this instance reports cancellation. It is volatile because
     * the worker thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * Private preferences file shared by writeStatusPref, which writes it, and readStatus, which
     * reads it. The status therefore outlives any one request.
     */
    private static final String PREF_FILE_NAME = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager";
    private static final String STATUS = "STATUS";
    private static final String ACTION_CANCEL = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.action.CANCEL";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.evrofen.jhn.oke.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evrofen.jhn.oke.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.evrofen.jhn.oke.PlaylistManager.extra.FILENAME";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.FILES_RES_ID";
    private static final String ACTION_LOAD = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.action.LOAD";
    /**
     * Returned by getActionPrefix. Every ACTION_ string in this class starts with it, but the
     * EXTRA_ keys use a different prefix.
     */
    private static final String PACKAGE_PREFIX = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.";
    private static final String ACTION_BROADCAST_ERROR = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_TITLES_RES_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evrofen.jhn.oke.PlaylistManager.extra.STATUS";
    /**
     * Static, so it is shared across service instances and the static accessors. It is replaced
     * after a successful load or expansion and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker creates it while onStartCommand and onDestroy, on the main
     * thread, read it to cancel it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistStore playlistLoader;
    private static final String ACTION_EXPAND = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.action.EXPAND";
    /**
     * In-memory copy of the last status set through setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, so it must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evrofen.jhn.oke.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_SAVE = "com.evrofen.jhn.oke.Audioplayer_1587197897_0f9707151e.PlaylistManager.action.SAVE";


    /**
     * Create a new instance of PlaylistManager
     */
    public Audioplayer_1587197897_0f9707151e_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1587197897_0f9707151e_PlaylistManager");
    }

    /**
     * Returns an intent to load a playlist.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // Explicit intent for this service. A max age of 0 makes loadPlaylist skip its staleness
        // check, so any saved playlist is accepted, however old.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587197897_0f9707151e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load ends FRESH. A stale, aborted, cancelled, missing or
     * unreadable file gives null, with the status saying which. On cancellation the status stays
     * LOADING until the caller changes it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistStore();

        if (playlistLoader != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isAborted()) {
                    long age = now - playlistLoader.savedTimeMillis;

                    // A negative age means savedTimeMillis is later than now, and it counts as
                    // stale. Example: with maxAge 86400000 and savedTimeMillis 90000000 ms before
                    // now, the age exceeds the limit and the status becomes STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // builds the playlist from the playlist store
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // broadcasts the load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isAborted()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    /**
     * Returns the current playlist status after reading it from SharedPreferences storage.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Falls back to UNKNOWN when nothing has been written yet. writeStatusPref stores enum
        // names, so valueOf maps them back to constants.
        String defaultValue = PlaylistStatus.UNKNOWN.name();
        String value = defaultValue;
        SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                value = prefs.getString(STATUS, defaultValue);
            }
        }

        return PlaylistStatus.valueOf(value);
    }

    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE act on without going through a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1587197897_0f9707151e_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from save reaches the same ending.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistStore(playlist);

            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return keeps a successful save from falling through to the ERROR_SAVING
                // status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field for this service's own broadcasts and the preference for readStatus
     * callers, so both agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatusPref(String pref, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref, value.name());
                // commit writes synchronously, so the status is stored before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Takes its status from the status field, and adds the filename and playlist id only when they
     * are non-null. Receivers must therefore cope with either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the shared current playlist object or null.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this. onCreate runs before any intent reaches
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if a save operation is in progress, we allow it to continue
        if (status != PlaylistStatus.SAVING) {
            // if a load operation is in progress, we cancel it
            if (playlistLoader != null) {
                // Setting the state to CANCELLED marks the store as cancelled. onHandleIntent
                // checks isCancelled only after load returns.
                if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
                }
            }
        }

        // if a playlist expansion operation is in progress, we cancel it
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                // LOADING is written before the filename is checked, so isLoading reports true at
                // once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms (24 hours) default applies only when the extra is missing, since
                // newLoadIntent always supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // may return a null playlist reference
                    playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns. Any of the three cancellation sources
                    // yields CANCELLED_LOADING, even when a playlist was loaded.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent localIntent = new Intent();

                                localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            Intent localIntent = new Intent();

                            localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers learn why nothing was loaded.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.playlistId;
                    Playlist expandedPlaylist = null;

                    // Each id is passed straight to getStringArray, so each must name a string
                    // array. They default to 0 when absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename keeps the extra's value,
                    // and a save then fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpand = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        if (playlist != null) {
                            Resources res = getResources();

                            if (res != null) {
                                // The expander gets the current playlist's id and name, which the
                                // expanded broadcast and error broadcasts then report.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);

                                if (playlistExpander != null) {
                                    String[] trackFileNames = res.getStringArray(filesResId);
                                    String[] trackTitles = res.getStringArray(titlesResId);
                                    String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // copy the tracks of the current playlist
                                    playlistExpander.trackFiles = playlist.trackFiles;
                                    playlistExpander.trackTitles = playlist.trackTitles;
                                    playlistExpander.trackDescriptions = playlist.trackDescriptions;
                                    playlistExpander.trackTypes = playlist.trackTypes;
                                    // addTracks receives the four resource arrays after the
                                    // current tracks have been assigned, and build produces the
                                    // new Playlist.
                                    expandedPlaylist = playlistExpander.addTracks(trackFileNames, trackTitles, trackDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked whether or not the expansion ran, so a CANCEL that arrived before it
                    // yields CANCELLED_EXPANDING.
                    if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, which replaces
                            // currentPlaylist just below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent localIntent = new Intent();

                                localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // updates the shared playlist reference
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                localBroadcastManager.sendBroadcast(localIntent);
                            }

                            // Runs after the EXPANDED broadcast, so the status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpand) {
                                // saves the expanded playlist to storage
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid. This line
                // makes SAVING visible even for invalid ones.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // saves the shared playlist to storage
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. A CANCEL therefore
        // takes effect at once rather than waiting behind the running request.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // if a load operation is in progress, we cancel it
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.State.CANCELLED;
                }

                // if a playlist expansion operation is in progress, we cancel it
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the cancellation checks for any store
                // or expander still running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
