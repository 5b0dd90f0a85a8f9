package com.zenmevik.yehrishtakehlatahai;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Metadata of a track for the track info dialog: the Shoutcast statistics of a live stream, or
 * the ID3 tags (title, artist, album, year) of an MP3 file.
 */
public class TrackMetadata {
    /** The metadata of a track that has none; compared by identity */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Stream status: 0 offline, 1 online */
    int online;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    /** Stream bitrate in kbps */
    int bitrate;
    /** Title of the song the stream is playing */
    String songTitle = "";
    /** ID3 tags of a file */
    String title = "";
    String artist = "";
    String album = "";
    String year = "";

    /**
     * Returns the metadata of a track that has none
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Returns the title of the song the stream is playing, or an empty string
     */
    String getSummary() {
        return this.songTitle;
    }

    /**
     * Copies the tags that are not empty into the item
     */
    void copyTo(AudioItem item) {
        if (this.title.length() > 0) {
            item.title = this.title;
        }
        if (this.artist.length() > 0) {
            item.artist = this.artist;
        }
        if (this.album.length() > 0) {
            item.album = this.album;
        }
        if (this.year.length() > 0) {
            item.year = this.year;
        }
    }

    /**
     * Reads the tags of the MP3 file that is the part of the channel's file from start, length
     * bytes long: its ID3v2 tag at the start, else its ID3v1 tag in the last 128 bytes, else
     * empty().
     */
    static TrackMetadata readTags(FileChannel channel, long start, long length) throws IOException {
        // Channels.newInputStream reads from the channel's current position, so the position must
        // be set first
        channel.position(start);
        // The stream is not closed, as that would close the channel
        TrackMetadata tags = readId3v2(Channels.newInputStream(channel));
        // An ID3v1 tag fills the last 128 bytes, so a shorter part is not searched for one
        if (tags == null && length >= 128) {
            // For example, a part starting at 1000 and 5000 bytes long has its tail at 5872
            channel.position(start + length - 128);
            tags = readId3v1(readFully(Channels.newInputStream(channel), 128));
        }
        // readId3v1 never returns null, so EMPTY here only covers a part shorter than 128 bytes
        return tags != null ? tags : EMPTY;
    }

    /**
     * Reads an ID3v2.3 or v2.4 tag at the start of the stream: its frames TIT2, TPE1, TALB and
     * TYER or TDRC. Only the tag's bytes are read.
     * @return The tags, or null when the stream does not start with such a tag
     */
    static TrackMetadata readId3v2(InputStream in) throws IOException {
        // The header is "ID3", the major version, the revision, a flags byte and a syncsafe tag
        // size at offset 6
        byte[] header = readFully(in, 10);
        if (header.length < 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3'
            || (header[3] != 3 && header[3] != 4)) {
            return null;
        }
        int version = header[3];
        // The tag size leaves out the 10-byte header. A truncated file gives a shorter body, and
        // the frame loop stays within body.length.
        byte[] body = readFully(in, syncsafe(header, 6));
        TrackMetadata tags = new TrackMetadata();
        // A frame needs a full 10-byte header: a 4-character id, a 4-byte size and 2 flag bytes
        int pos = 0;
        // Frames follow each other until the padding, which is zeros
        while (pos + 10 <= body.length && body[pos] != 0) {
            String id = new String(body, pos, 4, StandardCharsets.ISO_8859_1);
            // Frame sizes are syncsafe in v2.4 and plain 32-bit numbers in v2.3
            int size = version == 4 ? syncsafe(body, pos + 4)
                : (body[pos + 4] & 0xff) << 24 | (body[pos + 5] & 0xff) << 16 | (body[pos + 6] & 0xff) << 8 | (body[pos + 7] & 0xff);
            pos += 10;
            // A v2.3 size with its top bit set is negative. Either that or a frame running past
            // the body ends the scan, so no read goes out of bounds.
            if (size < 0 || size > body.length - pos) {
                break;
            }
            if (id.equals("TIT2")) {
                tags.title = text(body, pos, size);
            } else if (id.equals("TPE1")) {
                tags.artist = text(body, pos, size);
            } else if (id.equals("TALB")) {
                tags.album = text(body, pos, size);
            } else if (id.equals("TYER") || id.equals("TDRC")) {
                // TDRC is a timestamp that starts with the year
                String year = text(body, pos, size);
                // A TDRC value such as "2004-05-12" is cut to "2004"
                tags.year = year.length() > 4 ? year.substring(0, 4) : year;
            }
            pos += size;
        }
        return tags;
    }

    /**
     * Reads an ID3v1 tag: "TAG", then title, artist and album of 30 bytes each and a 4-byte year.
     * @param tail The last 128 bytes of the file
     * @return The tags, or empty() when the bytes hold no such tag
     */
    static TrackMetadata readId3v1(byte[] tail) {
        // The fields sit back to back: title at 3, artist at 33, album at 63 and year at 93
        if (tail.length < 128 || tail[0] != 'T' || tail[1] != 'A' || tail[2] != 'G') {
            return EMPTY;
        }
        TrackMetadata tags = new TrackMetadata();
        tags.title = latin1(tail, 3, 30);
        tags.artist = latin1(tail, 33, 30);
        tags.album = latin1(tail, 63, 30);
        tags.year = latin1(tail, 93, 4);
        return tags;
    }

    /**
     * Reads count bytes, or fewer when the stream ends first
     */
    static byte[] readFully(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        int total = 0;
        int read;
        // read() returns -1 at end of stream, which ends the loop before the total is added
        while (total < count && (read = in.read(bytes, total, count - total)) > 0) {
            total += read;
        }
        // The shorter array lets callers detect a truncated stream from its length
        if (total < count) {
            byte[] shorter = new byte[total];
            System.arraycopy(bytes, 0, shorter, 0, total);
            return shorter;
        }
        return bytes;
    }

    /**
     * A 28-bit number kept in the low 7 bits of four bytes
     */
    private static int syncsafe(byte[] bytes, int offset) {
        // For example, the bytes 00 00 02 01 give 2 << 7 | 1 = 257
        return (bytes[offset] & 0x7f) << 21 | (bytes[offset + 1] & 0x7f) << 14
            | (bytes[offset + 2] & 0x7f) << 7 | (bytes[offset + 3] & 0x7f);
    }

    /**
     * Decodes a text frame: an encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE,
     * 3 UTF-8), then the text, which ends at the first null
     */
    private static String text(byte[] bytes, int offset, int length) {
        if (length < 1) {
            return "";
        }
        // Ordered so the encoding byte is the index; Java's UTF_16 takes its byte order from the
        // BOM
        Charset[] charsets = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};
        // Bytes are signed, so values of 0x80 and up are negative and fall back to ISO-8859-1 like
        // 4 and above
        int encoding = bytes[offset];
        Charset charset = encoding >= 0 && encoding < 4 ? charsets[encoding] : StandardCharsets.ISO_8859_1;
        // The encoding byte is skipped, so the text is length - 1 bytes
        String text = new String(bytes, offset + 1, length - 1, charset);
        // Only the text before the first null is kept, so a frame holding several values keeps
        // just the first
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    /**
     * Decodes an ID3v1 field, padded with nulls or spaces
     */
    private static String latin1(byte[] bytes, int offset, int length) {
        // ISO-8859-1 maps each byte to one char, so the fixed field widths hold
        String text = new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }
}
