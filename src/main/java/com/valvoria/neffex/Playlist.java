/*
 * Holds a playlist's tracks and metadata as plain public fields, with two helpers. PlaylistFile
 * saves a playlist to a private app file with a timestamp and loads it back, tracking its own
 * state; PlaylistExpander fills tracks from parallel arrays, and its build copies its fields onto
 * a fresh Playlist.
 */
package com.valvoria.neffex;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the metadata the playlist managers copy when they expand it, and
 * its tracks.
 */
public class Playlist implements Serializable {
    /**
     * A fixed serialVersionUID keeps files written by save readable after compatible class
     * changes; an incompatible change makes load throw an IOException.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    /**
     * save serializes this list with the playlist, so every AudioItem in it must be serializable
     * or writeObject throws NotSerializableException.
     */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();

    public String description;
    public String author;
    public String artwork;
    public String genre;
    public String version;
    public String uri;
    public String returnUri;
    public long expiryTime;
    public long createdTime;
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public String folderPath;
    public String filePath;
    public String title;
    public String type;
    public String permalinkUrl;
    public boolean loopable;
    public int loopCount;
    public boolean loopsInfinitely;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist kept in the app's private file of a given name, with the time it was saved. The
     * file holds that time followed by the serialized playlist.
     */
    static class PlaylistFile {
        enum CancelReason { CANCELLED }

        private enum State { PENDING, READING, WRITING, FINISHED, FAILED }

        /**
         * Nothing in this class sets cancelReason; isCancelled only reports a value set from
         * outside.
         */
        volatile CancelReason cancelReason;
        /**
         * Volatile so another thread polling the state sees each change made by load or save.
         */
        private volatile State state = State.PENDING;
        /** The time the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it cannot be
         * read as a playlist.
         */
        void load(Context context, String fileName) throws IOException {
            state = State.READING;
            // try-with-resources closes the stream on every path, and the state is set before
            // opening, so a missing file still ends in FAILED.
            try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                // The long is read before the object, the same order save writes them in.
                timestamp = in.readLong();
                playlist = (Playlist) in.readObject();
                state = State.FINISHED;
            } catch (ClassNotFoundException | ClassCastException e) {
                state = State.FAILED;
                // Wrapping keeps IOException as the only checked exception, for a file that holds
                // another class or a class missing at runtime.
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        void save(Context context, String fileName) throws IOException {
            state = State.WRITING;
            // The timestamp is taken before writing, so it changes even when the write then fails.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of that name.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                out.writeObject(playlist);
                state = State.FINISHED;
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        /**
         * The context is unused; for an instance made without a playlist, the result is null until
         * a load succeeds.
         */
        Playlist read(Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.READING || state == State.WRITING;
        }

        boolean isReading() {
            return state == State.READING;
        }

        boolean isWriting() {
            return state == State.WRITING;
        }

        boolean isCancelled() {
            return cancelReason != null;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a new playlist from an id and a name, the metadata copied onto it, and one track per
     * entry of the arrays given to expand.
     */
    static class PlaylistExpander extends Playlist {
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * The arrays are read in parallel, so titles, descriptions and trackTypes need at least
         * files.length entries or the loop throws. Each id is the track's index in tracks: on an
         * empty list the ids are "0", "1", "2", and a second expand continues from "3". A cancel
         * stops the loop between tracks and keeps the ones already added.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem();
                item.id = String.valueOf(tracks.size());
                item.path = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                tracks.add(item);
            }
            running = false;
            return this;
        }

        /** The expanded playlist: a new Playlist with this id, name, metadata and tracks. */
        Playlist build() {
            // The new playlist shares this expander's tracks list and arrays rather than copying
            // them, so later expand calls on the expander also change the built playlist.
            Playlist playlist = new Playlist(id, name);
            playlist.tracks = tracks;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.version = version;
            playlist.uri = uri;
            playlist.returnUri = returnUri;
            playlist.expiryTime = expiryTime;
            playlist.createdTime = createdTime;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.folderPath = folderPath;
            playlist.filePath = filePath;
            playlist.title = title;
            playlist.type = type;
            playlist.permalinkUrl = permalinkUrl;
            playlist.loopable = loopable;
            playlist.loopCount = loopCount;
            playlist.loopsInfinitely = loopsInfinitely;
            return playlist;
        }

        void cancel() {
            // Takes effect at the next loop check of a running expand; it never removes tracks
            // already added.
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return pending;
        }

        boolean isRunning() {
            return running;
        }
    }
}
