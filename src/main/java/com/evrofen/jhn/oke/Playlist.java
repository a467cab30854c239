/*
 * Holds a playlist as parallel arrays of track data, with two workers around it. PlaylistStore
 * turns a Playlist into a private app file and back, and PlaylistExpander grows the track arrays
 * and then produces a plain Playlist. Both workers show their progress through volatile flags that
 * another thread may read, and both stop early when another thread cancels them. The file holds a
 * long save time, six UTF strings, an int count and four UTF strings per track, and load must read
 * them in exactly the order save writes them.
 */
package com.evrofen.jhn.oke;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A named list of tracks. Track i is made of trackFiles[i], trackTitles[i],
 * trackDescriptions[i] and trackTypes[i].
 */
public class Playlist {
    public String playlistId;
    public String name;
    public String title = "";
    public String description = "";
    public String artworkUri = "";
    public String attribution = "";
    /**
     * Empty rather than null, so a new Playlist has zero tracks and an empty track list can be
     * written. The four arrays must stay the same length, since save and load index them together.
     */
    public String[] trackFiles = new String[0];
    public String[] trackTitles = new String[0];
    public String[] trackDescriptions = new String[0];
    public String[] trackTypes = new String[0];

    public Playlist(String playlistId, String name) {
        this.playlistId = playlistId;
        this.name = name;
    }

    /**
     * Loads a Playlist from, or saves one to, a private file of the app. The file holds the save
     * time, then every field of the Playlist.
     */
    static final class PlaylistStore {
        /**
         * LOADING and SAVING mark a call under way, and DONE, CANCELLED and ABORTED are its
         * outcomes. Each load or save first sets LOADING or SAVING, which overwrites a CANCELLED
         * set before the call, so a cancel only counts once the call has begun.
         */
        enum State { IDLE, LOADING, SAVING, DONE, CANCELLED, ABORTED }

        /** Set to CANCELLED from another thread to stop a load or save that is under way. */
        volatile State state = State.IDLE;
        /** When the loaded playlist was saved, or when this store saved it. */
        long savedTimeMillis;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Throws FileNotFoundException when there is none; a failed read leaves
         * the state ABORTED, a cancel leaves it CANCELLED with no playlist.
         */
        void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields are read in the order save writes them. A file that ends early raises
                // EOFException, which leaves the state ABORTED.
                savedTimeMillis = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.title = in.readUTF();
                loaded.description = in.readUTF();
                loaded.artworkUri = in.readUTF();
                loaded.attribution = in.readUTF();
                int count = in.readInt();
                loaded.trackFiles = new String[count];
                loaded.trackTitles = new String[count];
                loaded.trackDescriptions = new String[count];
                loaded.trackTypes = new String[count];
                for (int i = 0; i < count; i++) {
                    // Cancel is checked once per track. Returning here skips both the assignment
                    // of playlist and finish, so the state stays CANCELLED and any playlist the
                    // store already held is kept.
                    if (isCancelled()) {
                        return;
                    }
                    loaded.trackFiles[i] = in.readUTF();
                    loaded.trackTitles[i] = in.readUTF();
                    loaded.trackDescriptions[i] = in.readUTF();
                    loaded.trackTypes[i] = in.readUTF();
                }
                // Only a read that got through every track replaces playlist.
                playlist = loaded;
                finish();
            } catch (IOException e) {
                state = State.ABORTED;
                throw e;
            }
        }

        /**
         * Writes the playlist with the current time as its save time. A cancel before the end
         * leaves the file as it was.
         */
        void save(Context context, String filename) throws IOException {
            state = State.SAVING;
            try {
                savedTimeMillis = System.currentTimeMillis();
                // All bytes are built in memory first, and the file is opened only after the loop.
                // A cancel, or a field that writeUTF refuses (over 65535 encoded bytes, or null),
                // therefore leaves the existing file as it was.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeLong(savedTimeMillis);
                for (String field : new String[] {playlist.playlistId, playlist.name,
                        playlist.title, playlist.description, playlist.artworkUri,
                        playlist.attribution}) {
                    out.writeUTF(field);
                }
                // The count comes before the tracks so that load can size its four arrays. The
                // other three arrays must have at least this many entries.
                out.writeInt(playlist.trackFiles.length);
                for (int i = 0; i < playlist.trackFiles.length; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    out.writeUTF(playlist.trackFiles[i]);
                    out.writeUTF(playlist.trackTitles[i]);
                    out.writeUTF(playlist.trackDescriptions[i]);
                    out.writeUTF(playlist.trackTypes[i]);
                }
                try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    bytes.writeTo(file);
                }
                finish();
            } catch (IOException e) {
                state = State.ABORTED;
                throw e;
            }
        }

        /**
         * Sets DONE unless a cancel came in meanwhile, so a success never overwrites a cancel.
         */
        private void finish() {
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /** The playlist that was loaded, or the one handed to the constructor. */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isLoading() {
            return state == State.LOADING;
        }

        boolean isSaving() {
            return state == State.SAVING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isAborted() {
            return state == State.ABORTED;
        }
    }

    /**
     * Builds a Playlist from the fields set on it and the tracks added to the ones it holds.
     * A cancel from another thread stops it, and build then gives null.
     */
    static final class PlaylistExpander extends Playlist {
        /**
         * started turns true on the first addTracks or build, finished only when build returns a
         * Playlist, and cancelled only through cancel. All three are volatile so that a thread
         * calling cancel, or one polling isPending or isRunning, sees the worker's writes.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        PlaylistExpander(String playlistId, String name) {
            super(playlistId, name);
        }

        /** Adds the tracks after the ones held. The four arrays have one entry a track. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            int held = trackFiles.length;
            // Each array is copied to a new, longer one instead of being grown in place, so a
            // Playlist that build returned earlier keeps its own arrays. Example: 2 tracks held
            // and 3 added give length 5, with slots 2 to 4 filled. titles, descriptions and types
            // need at least files.length entries.
            String[] newFiles = Arrays.copyOf(trackFiles, held + files.length);
            String[] newTitles = Arrays.copyOf(trackTitles, held + files.length);
            String[] newDescriptions = Arrays.copyOf(trackDescriptions, held + files.length);
            String[] newTypes = Arrays.copyOf(trackTypes, held + files.length);
            // A cancel stops the filling, but the longer arrays are still kept, so the slots not
            // reached stay null.
            for (int i = 0; i < files.length && !cancelled; i++) {
                newFiles[held + i] = files[i];
                newTitles[held + i] = titles[i];
                newDescriptions[held + i] = descriptions[i];
                newTypes[held + i] = types[i];
            }
            trackFiles = newFiles;
            trackTitles = newTitles;
            trackDescriptions = newDescriptions;
            trackTypes = newTypes;
            return this;
        }

        /** The expanded Playlist, or null once cancelled. */
        Playlist build() {
            started = true;
            if (cancelled) {
                return null;
            }
            // The new Playlist shares the expander's current arrays without copying them. Later
            // addTracks calls replace those arrays rather than change them, so the built Playlist
            // is not affected.
            Playlist playlist = new Playlist(playlistId, name);
            playlist.title = title;
            playlist.description = description;
            playlist.artworkUri = artworkUri;
            playlist.attribution = attribution;
            playlist.trackFiles = trackFiles;
            playlist.trackTitles = trackTitles;
            playlist.trackDescriptions = trackDescriptions;
            playlist.trackTypes = trackTypes;
            finished = true;
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }
}
