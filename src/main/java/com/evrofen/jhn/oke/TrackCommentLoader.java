/*
 * Finds a track's comment by parsing the ID3v2 tag at the start of its file. run checks that the
 * file exists and calls read, which walks the tag frame by frame to the first comment frame;
 * comment then decodes that frame's text. The file work happens on whatever thread runs this, and
 * exactly one callback, onLoaded or onError with a negative code, is posted to the handler's
 * thread.
 */
package com.evrofen.jhn.oke;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Loads the comment of a track's file from the COMM frame of its ID3v2 tag (versions 2.2 to 2.4),
 * on the thread that runs it, and hands the result to its listener on the handler's thread.
 */
final class TrackCommentLoader implements Runnable {
    /** There is no file at the path */
    static final int ERROR_NO_FILE = -1;
    /** The file has no ID3v2 tag, or no comment in its tag */
    static final int ERROR_NO_COMMENT = -2;
    /** The file could not be read, or its tag is broken */
    static final int ERROR_UNREADABLE = -3;

    /** The text encodings of ID3v2, by their number */
    private static final Charset[] ENCODINGS = {StandardCharsets.ISO_8859_1,
            StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    interface Listener {
        void onLoaded(TrackComment trackComment);

        void onError(String file, int error);
    }

    final String file;
    final Listener listener;
    final Handler handler;

    TrackCommentLoader(String file, Listener listener, Handler handler) {
        this.file = file;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        int error;
        if (!new File(file).exists()) {
            error = ERROR_NO_FILE;
        } else {
            try {
                final TrackComment comment = read(file);
                if (comment != null) {
                    handler.post(() -> listener.onLoaded(comment));
                    return;
                }
                error = ERROR_NO_COMMENT;
            } catch (IOException e) {
                error = ERROR_UNREADABLE;
            }
        }
        // The code is copied to a final local because the lambda cannot capture error, which is
        // assigned on several paths.
        final int code = error;
        handler.post(() -> listener.onError(file, code));
    }

    /**
     * Reads the first comment in the ID3v2 tag at the start of the file, or null when there is none.
     */
    static TrackComment read(String file) throws IOException {
        // A file under 10 bytes cannot hold the ID3v2 header, so it counts as having no tag
        // instead of failing in readFully.
        if (new File(file).length() < 10) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[10];
            in.readFully(header);
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return null;
            }
            final int version = header[3];
            // Header bytes 6 to 9 hold the tag size, not counting the header, and the whole tag
            // body is read at once. A file shorter than that raises EOFException, which run
            // reports as ERROR_UNREADABLE.
            byte[] tag = new byte[syncsafe(header, 6)];
            in.readFully(tag);
            int pos = 0;
            // Skip the extended header: its size counts itself in 2.4, not in 2.3.
            if (version > 2 && (header[5] & 0x40) != 0) {
                // In 2.4 the syncsafe size already counts its own 4 bytes; in 2.3 the 4-byte size
                // field is added on. Example: a 2.3 extended header of size 6 puts the first frame
                // at 10.
                pos = version == 4 ? syncsafe(tag, 0) : 4 + bigEndian(tag, 0, 4);
            }
            // Version 2.2 has 3-letter ids and 3-byte sizes; 2.4 has syncsafe sizes.
            final int idLength = version == 2 ? 3 : 4;
            final int frameHeaderLength = version == 2 ? 6 : 10;
            final String commentId = version == 2 ? "COM" : "COMM";
            // The walk ends at padding, where the next id starts with a zero byte, or when too few
            // bytes remain for a frame header.
            while (pos + frameHeaderLength <= tag.length && tag[pos] != 0) {
                String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
                // Example: a 2.3 frame whose bytes 4 to 7 are 00 00 01 00 has size 256. Version
                // 2.2 reads 3 bytes from offset 3 instead.
                int size = version == 4 ? syncsafe(tag, pos + 4)
                        : bigEndian(tag, pos + idLength, idLength);
                int start = pos + frameHeaderLength;
                if (size < 0 || start + size > tag.length) {
                    throw new IOException("Frame " + id + " runs past the tag in " + file);
                }
                if (id.equals(commentId)) {
                    return comment(tag, start, start + size);
                }
                pos = start + size;
            }
            return null;
        }
    }

    /**
     * A COMM frame: encoding, language (3 bytes), a short description ended by a null, the text.
     */
    private static TrackComment comment(byte[] tag, int start, int end) throws IOException {
        // The frame needs the encoding byte plus 3 language bytes. Java bytes are signed, so
        // values 128 to 255 show up as negative and are refused, as are 4 and up.
        if (end - start < 4 || tag[start] < 0 || tag[start] >= ENCODINGS.length) {
            throw new IOException("Bad comment frame");
        }
        final int encoding = tag[start];
        // UTF-16 text ends with two null bytes, the others with one.
        final int width = encoding == 1 || encoding == 2 ? 2 : 1;
        int pos = start + 4;
        while (pos + width <= end && (tag[pos] != 0 || tag[pos + width - 1] != 0)) {
            pos += width;
        }
        // The scan steps in units of width until one zero byte, or two zero bytes aligned to a
        // UTF-16 unit, ends the description; this line then steps past the terminator, and with no
        // terminator the text is empty. Example: encoding 0, language, then d 0 h i gives the text
        // hi.
        pos = Math.min(pos + width, end);
        String text = new String(tag, pos, end - pos, ENCODINGS[encoding]);
        int nul = text.indexOf('\0');
        return new TrackComment(nul < 0 ? text : text.substring(0, nul));
    }

    /**
     * Each byte adds 7 bits, for 28 in all. Example: 00 00 02 01 gives 2 << 7 | 1 = 257.
     */
    private static int syncsafe(byte[] bytes, int offset) {
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
                | (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
    }

    private static int bigEndian(byte[] bytes, int offset, int length) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (bytes[offset + i] & 0xff);
        }
        return value;
    }
}
