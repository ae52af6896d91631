/*
 * Checks Playlist and AudioItem rules that can be tested without a service: shuffle order, where
 * next and previous go under each repeat mode, index bounds, playlist identity versus object
 * equality, an AudioItem Parcel round trip and which track lists count as expandable. Most cases
 * use playlist(..), whose tracks are told apart only by their file names. One case fetches a
 * playlist entry through Host's local proxy.
 */
package com.mivorio.dev729177.app931464;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The playlist rules the screens and the service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A playlist of asset tracks named after the given files. */
    private static Playlist playlist(String id, String... files) {
        // Every track is typed ASSET_FILE, and each file name serves as its uri, title and
        // description, so "a" is at once the uri and the title "a".
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET_FILE");
        return new Playlist.PlaylistBuilder(id, "Title").addTracks(files, files, files, types).build();
    }

    /** The indices next(MANUAL) goes through, n times. */
    private static List<Integer> walk(Playlist p, int n) {
        // Records the index after every step, including steps where next fails and the index
        // stays. For example, three tracks starting at -1 with n = 4 give [0, 1, 2, 2].
        List<Integer> path = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            p.next(Playlist.AdvanceMode.MANUAL);
            path.add(p.getCurrentIndex());
        }
        return path;
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnceCurrentFirst() {
        Playlist p = playlist("p", "a", "b", "c", "d", "e");
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle mode is set before shuffle(), and the current index 2 leads the resulting
        // order.
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        assertEquals(Integer.valueOf(2), order.get(0));
        Collections.sort(order);
        assertEquals(asList(0, 1, 2, 3, 4), order);

        // next follows the shuffle order and stops at its end when repeat is off.
        assertEquals(p.shuffleOrder.subList(1, 5), walk(p, 4));
        // Four steps from the first shuffle entry reach the fifth and last one. With repeat off,
        // next returns false and the index stays there.
        assertFalse(p.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(p.shuffleOrder.get(4).intValue(), p.getCurrentIndex());
    }

    @Test
    public void repeatModesDecideWhereNextAndPreviousGo() {
        Playlist p = playlist("p", "a", "b", "c");
        assertEquals(-1, p.getCurrentIndex());
        assertEquals(asList(0, 1, 2, 2), walk(p, 4));
        // Starting at 2, three previous calls give 1, 0 and then 0 again: with repeat off,
        // previous stops at the first track.
        p.previous();
        p.previous();
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to the last index, 2, and next from 2 wraps back
        // to 0.
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        assertEquals(asList(0, 1), walk(p, 2));

        // One track: the ended track plays again, the user still moves on.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Starting at 1, an automatic advance returns true but keeps index 1. Manual steps then go
        // 1 to 2, and 2 wraps to 0.
        assertTrue(p.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, p.getCurrentIndex());
        assertEquals(asList(2, 0), walk(p, 2));
    }

    @Test
    public void indexChecksKeepToTheList() {
        // Uri "a" appears at both 0 and 2, which is what lets indexOf and indexOfUri give
        // different answers below.
        Playlist p = playlist("p", "a", "b", "a");
        assertFalse(p.isValidIndex(-1));
        assertTrue(p.isValidIndex(2));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(3));
        assertNull(p.getItemUri(-1));
        assertNull(p.getCurrentItem());
        assertFalse(p.isCurrentIndex(-1));

        p.setCurrentIndex(2);
        assertTrue(p.isCurrentIndex(2));
        assertFalse(p.isCurrentIndex(0));
        // indexOf finds this very item, indexOfUri the first with its uri.
        assertEquals(2, p.indexOf(p.getCurrentItem()));
        assertEquals(0, p.indexOfUri(p.getCurrentItem().uri));
        // The other playlist's item has the same uri "a", yet it is not found.
        assertEquals(-1, p.indexOf(playlist("q", "a").getItem(0)));
    }

    @Test
    public void samePlaylistGoesByIdEqualMeansThisVeryList() {
        Playlist p = playlist("Audio496286/playlist_7", "a", "b");
        Playlist reloaded = playlist("Audio496286/playlist_7", "a", "b");
        Playlist expanded = playlist("Audio496286/playlist_7", "a", "b", "c");
        assertTrue(p.isSamePlaylist(expanded));
        assertFalse(p.isSamePlaylist(null));
        assertFalse(p.isSamePlaylist(playlist("Radio254424/radio_playlist_8", "a", "b")));
        // Same id and same tracks are still not isEqualTo, while isSamePlaylist accepts a list
        // with the same id even though it has an extra track.
        assertFalse(p.isEqualTo(reloaded));

        AudioItem a = p.getItem(0);
        assertTrue(AudioItem.areSame(a, reloaded.getItem(0)));
        assertFalse(AudioItem.areSame(a, null));
        // An empty item matches nothing, not even another empty item.
        assertFalse(a.matches(AudioItem.empty()));
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist p = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Radio254424_track_files,
                R.array.Radio254424_track_titles, R.array.Radio254424_track_descriptions,
                R.array.Radio254424_track_types).build();
        AudioItem item = p.getItem(1);
        // The artist is set so the Parcel has a non-resource field to carry; album is left null
        // and must come back null.
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel is rewound to position 0 before reading, otherwise the read would start after
        // the written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(copy.matches(item));
        assertEquals(asList("Radio Two", "Music all day.", "Artist", null),
                asList(copy.title, copy.description, copy.artist, copy.album));
        assertTrue(copy.type.isLiveStream());
        assertTrue(copy.hasShareableUri());
        assertFalse(copy.isDownloadable());
    }

    @Test
    public void onlyListsWithAPlaylistEntryAreExpandable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(app, R.array.Audio496286_track_types, R.array.Audio496286_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio496315_track_types, R.array.Audio496315_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio254425_track_types, R.array.Radio254425_track_files));

        // A playlist entry that cannot be read gives no playlist (the manager's ERROR_EXPANDING);
        // a cancelled builder reads nothing.
        Host.setUp();
        String[] entry = {"http://playlists.example.com/missing.m3u"};
        String[] type = {"EXPANDABLE"};
        assertNull(new Playlist.PlaylistBuilder("p", "P").addTracks(entry, entry, entry, type).build());
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("p", "P");
        cancelled.cancel();
        assertNull(cancelled.addTracks(entry, entry, entry, type).build());
    }
}
