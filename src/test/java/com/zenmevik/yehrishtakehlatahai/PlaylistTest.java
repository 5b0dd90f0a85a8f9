/*
 * Checks Playlist and AudioItem rules without the service: matching lists, moving next and
 * previous under the repeat and shuffle modes, cancelled loads and expansions, and how a track's
 * type decides its flags. Every list is built through PlaylistExpander with the URLs also as
 * titles and descriptions. Each URL's type is taken from its text: ending in "live" means live,
 * else starting with "http" means remote, else asset.
 */
package com.zenmevik.yehrishtakehlatahai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of a playlist and its tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist list(String id, Playlist.ShuffleMode mode, String... urls) {
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            types[i] = urls[i].endsWith("live") ? "live" : urls[i].startsWith("http") ? "remote" : "asset";
        }
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.id = id;
        e.shuffleMode = mode;
        e.setTracks(urls, urls, urls, types);
        return e.build();
    }

    private Playlist list(int size, Playlist.ShuffleMode mode) {
        String[] urls = new String[size];
        for (int i = 0; i < size; i++) {
            urls[i] = "t" + i + ".mp3";
        }
        // Names t0.mp3, t1.mp3 and so on, so every track is an asset.
        return list("id", mode, urls);
    }

    @Test
    public void listsMatchByIdAndFolder() {
        Playlist a = list("a", Playlist.ShuffleMode.SEQUENTIAL, "1.mp3", "2.mp3");
        Playlist b = list("a", Playlist.ShuffleMode.SHUFFLE, "3.mp3");
        // Lists with the same id match despite different tracks and modes; a different id, null,
        // or a folder set on one side does not match.
        assertTrue(a.matches(b));
        assertFalse(a.matches(list("b", Playlist.ShuffleMode.SEQUENTIAL, "1.mp3", "2.mp3")));
        assertFalse(a.matches(null));
        b.folder = "music";
        assertFalse(a.matches(b));
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        Playlist p = list(3, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, p.next(Playlist.Trigger.TRACK_END));
        p.setCurrentIndex(2);
        // At the last index with repeat off, TRACK_END gives -1 and keeps index 2, while MANUAL
        // wraps to 0 and previous from 0 wraps back to 2.
        assertEquals(-1, p.next(Playlist.Trigger.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));
        assertEquals(2, p.previous());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK holds index 2 at a track's end, but MANUAL still advances, 2 to 0.
        assertEquals(2, p.next(Playlist.Trigger.TRACK_END));
        assertEquals(0, p.next(Playlist.Trigger.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS moves 0 to 1 and wraps 2 to 0 at a track's end.
        assertEquals(1, p.next(Playlist.Trigger.TRACK_END));
        p.setCurrentIndex(2);
        assertEquals(0, p.next(Playlist.Trigger.TRACK_END));
    }

    @Test
    public void shuffledListsPlayInAPermutation() {
        Playlist p = list(20, Playlist.ShuffleMode.SHUFFLE);
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        List<Integer> inOrder = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            inOrder.add(i);
        }
        // The sorted order equal to 0..19 proves shuffleOrder is a permutation: every track once.
        assertEquals(inOrder, sorted);
        // Starting on the last track of the order: repeat off ends with -1; ALL_TRACKS wraps to
        // order[0], MANUAL moves to order[1], and previous steps back to order[0] and then wraps
        // to order[19].
        p.setCurrentIndex(order.get(19));
        assertEquals(-1, p.next(Playlist.Trigger.TRACK_END));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals((int) order.get(0), p.next(Playlist.Trigger.TRACK_END));
        assertEquals((int) order.get(1), p.next(Playlist.Trigger.MANUAL));
        assertEquals((int) order.get(0), p.previous());
        assertEquals((int) order.get(19), p.previous());
        // A list given the shuffle mode after it was built, as loaded and expanded lists are, shuffles too
        Playlist q = list(20, Playlist.ShuffleMode.SEQUENTIAL);
        q.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        q.next(Playlist.Trigger.MANUAL);
        // An unshuffled result would need the identity permutation, a chance of 1 in 20!, so this
        // check is expected to hold.
        assertFalse(inOrder.equals(q.shuffleOrder));
    }

    @Test
    public void cancelledLoadStaysBusy() throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            // Writes a real two-track list file, so the load below has valid data to read.
            new Playlist.PlaylistFile(list(2, Playlist.ShuffleMode.SEQUENTIAL)).write(out);
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // With the state set to CANCELLED before load, the file is expected to stay busy; likewise
        // an expander cancelled before expand stays running.
        file.state = Playlist.PlaylistFile.State.CANCELLED;
        file.load(app, "p.json");
        assertTrue(file.isBusy());
        Playlist.Expander expander = new Playlist.Expander("id", null);
        expander.cancel();
        expander.expand(new String[]{"a"}, new String[]{"a"}, new String[]{"a"}, new String[]{"asset"});
        assertTrue(expander.isRunning());
    }

    @Test
    public void tracksFollowTheirSource() {
        Playlist p = list("id", Playlist.ShuffleMode.SEQUENTIAL, "a.mp3", "http://h/r.mp3", "http://h/live");
        AudioItem asset = p.getItem(0), remote = p.getItem(1), live = p.getItem(2);
        // An asset hides its URI and is not cacheable; a remote URL is cacheable and shown; a live
        // one is not cacheable.
        assertTrue(asset.isAsset() && !asset.showUri() && !asset.isCacheable());
        assertTrue(remote.isCacheable() && remote.showUri() && !remote.source.isLive());
        assertTrue(live.source.isLive() && !live.isCacheable());
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(remote, 0);
        // Rewinding to 0 lets the item just written be read back and compared equal.
        parcel.setDataPosition(0);
        assertEquals(remote, parcel.readParcelable(AudioItem.class.getClassLoader()));
        // normalize is expected to ignore a leading space and a trailing slash, and to turn null
        // into "".
        assertEquals(AudioItem.normalize("http://h/r.mp3"), AudioItem.normalize(" http://h/r.mp3/"));
        assertEquals("", AudioItem.normalize(null));
    }
}
