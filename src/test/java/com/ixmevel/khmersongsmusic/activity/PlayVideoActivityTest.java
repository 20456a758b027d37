/*
 * Drives PlayVideoActivity under Robolectric after TestSupport.registerDevice has run for each
 * test. The open helper supplies the intent extras the screen reads: video id, page type, calling
 * screen and optional VideoItem details. List and favorite pages must take details from the
 * server, while the search page must show the passed VideoItem. The favorite icon colour must
 * follow server replies, share must build a chooser, and back depends on the calling screen.
 * Loading is asynchronous, so assertions wait on shown text or on log entries counted by tapFav,
 * and listed reads server lists to compare against the screen.
 */
package com.ixmevel.khmersongsmusic.activity;

import static com.ixmevel.khmersongsmusic.TestSupport.call;
import static com.ixmevel.khmersongsmusic.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.TestSupport;
import com.ixmevel.khmersongsmusic.model.VideoItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {
    /**
     * Escaped text fragments that the expected titles and tags are built from; SONG + LOVE is the
     * title expected for kh01.
     */
    private static final String SONG = "\u1785\u1798\u17D2\u179A\u17C0\u1784", LOVE = "\u179F\u17D2\u1793\u17C1\u17A0\u17B6";

    @Before
    public void register() throws Exception {
        TestSupport.registerDevice();
    }

    @Test
    public void loadsVideoAndShowsServerDetailsForListAndInteractedPages() throws Exception {
        // Both page types must load details from the server, so each pass checks the same server
        // values.
        for (String page : new String[]{"tab1", "favorites"}) {
            // The listed entry is read before opening, so its view count is the one from before
            // this visit.
            JSONObject v = listed("search/getSearchResults.php", "kh01");
            PlayVideoActivity a = open("kh01", page, "Home", null);
            // Here the player fragment's view is a TextView naming the video, which shows that the
            // id reached the player.
            assertEquals("Video: kh01", ((TextView) a.getSupportFragmentManager()
                    .findFragmentById(R.id.youtubeSupportFragment).getView()).getText().toString());
            // Details arrive asynchronously, and waiting for the title keeps the reads below from
            // running ahead of the reply.
            waitFor(() -> text(a, R.id.txtVideoTitle).length() > 0);
            assertEquals(SONG + LOVE, text(a, R.id.txtVideoTitle));
            // The screen must show one view more than the list held before opening: 41 listed
            // gives "42 views".
            assertEquals((v.getLong("views") + 1) + " views", text(a, R.id.txtVideoViews));
            assertEquals("Published " + v.getString("time_elapsed"), text(a, R.id.txtVideoPublishDate));
            assertEquals("A slow love song sung with guitar and tro.\nRecorded live in Phnom Penh.",
                    text(a, R.id.txtVideoDescription));
            assertEquals("\u178F\u1793\u17D2\u178F\u17D2\u179A\u17B8\u1781\u17D2\u1798\u17C2\u179A", text(a, R.id.txtChannelName));
            // Tags are shown joined with " , ", the same form SearchTest expects in the VideoItem
            // passed from search results.
            assertEquals(SONG + " , " + LOVE + " , love , khmer", text(a, R.id.txtVideoTags1));
        }
    }

    @Test
    public void searchPageShowsPassedDetailsWithoutRequestAndHistoryIsRecorded() throws Exception {
        PlayVideoActivity a = open("kh03", "search", "Search Results",
                new VideoItem("kh03", "2 days ago", "T", "s", "u", "C", "1:00", "7", "D", "a , b"));
        // Opening from search still records the visit in history, and the wait lasts until the
        // server lists kh03 there.
        waitFor(() -> listed("history/getHistory.php", "kh03") != null);
        String[] shown = {text(a, R.id.txtVideoTitle), text(a, R.id.txtVideoViews), text(a, R.id.txtVideoPublishDate),
                text(a, R.id.txtVideoDescription), text(a, R.id.txtChannelName), text(a, R.id.txtVideoTags1)};
        // Every field shown equals a value passed in the VideoItem (title T, views 7, date,
        // description D, channel C, tags), not a server value.
        assertEquals("T 7 2 days ago D C a , b", String.join(" ", shown));
    }

    @Test
    public void favoriteIconShowsServerStateAndFlipsOnlyOnSuccess() throws Exception {
        // kh02 is made a favorite on the server first, so the icon must turn red from the server's
        // state alone.
        call("favorites/addToFavorites.php?video_id=kh02");
        PlayVideoActivity a = open("kh02", "favorites", "Favorite", null);
        TextView icon = a.findViewById(R.id.txt_fa_icon_addfav);
        int red = ContextCompat.getColor(a, R.color.red), grey = ContextCompat.getColor(a, android.R.color.tab_indicator_text);
        waitFor(() -> icon.getCurrentTextColor() == red);
        // The favorite is removed behind the screen's back, so the tap asks to remove it again;
        // that removal is not a success, and the icon must stay red.
        call("favorites/removeFromFavorites.php?video_id=kh02");
        tapFav(a, "JSON resp-remov frm fav");
        assertEquals(red, icon.getCurrentTextColor());
        // Restoring it makes the next removal succeed: the icon turns grey and the server list
        // drops kh02.
        call("favorites/addToFavorites.php?video_id=kh02");
        tapFav(a, "JSON resp-remov frm fav");
        assertEquals(grey, icon.getCurrentTextColor());
        assertNull(listed("favorites/getFavorites.php", "kh02"));
        // kh02 is no longer a favorite, so this tap adds it, turning the icon red and listing it
        // again.
        tapFav(a, "JSON resp-add to fav");
        assertEquals(red, icon.getCurrentTextColor());
        assertNotNull(listed("favorites/getFavorites.php", "kh02"));

        // An id the server does not know starts grey and stays grey after a tap, because adding it
        // does not succeed.
        PlayVideoActivity unknown = open("zz99", "history", "History", null);
        TextView icon2 = unknown.findViewById(R.id.txt_fa_icon_addfav);
        waitFor(() -> icon2.getCurrentTextColor() == grey);
        tapFav(unknown, "JSON resp-add to fav");
        assertEquals(grey, icon2.getCurrentTextColor());
    }

    @Test
    public void shareSendsShortLinkWithAppNameThroughChooser() throws Exception {
        PlayVideoActivity a = open("kh03", "tab2", "Home", null);
        a.findViewById(R.id.txt_fa_icon_share_layout).performClick();
        // With no app able to take a text/plain SEND, tapping share starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Once a handler exists, the same tap starts a chooser that wraps the SEND intent.
        TestSupport.installHandlerFor(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        a.findViewById(R.id.txt_fa_icon_share_layout).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Khmer Songs Music", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // startsWith leaves room for anything that follows the app name in the shared text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http://youtu.be/kh03 - Shared via Khmer Songs Music App"));
    }

    @Test
    public void backReopensFavoriteOrHistoryListElseReturns() {
        // Each pair is the calling_activity extra and the screen expected to start on back; null
        // means nothing starts.
        String[][] cases = {{"Favorite", FavoriteActivity.class.getName()}, {"History", HistoryActivity.class.getName()},
                {"Home", null}, {"Search Results", null}};
        for (String[] c : cases) {
            PlayVideoActivity a = open("kh04", "tab3", c[0], null);
            a.onBackPressed();
            Intent next = shadowOf(a).getNextStartedActivity();
            // Mapping a missing intent to null lets a single comparison cover both outcomes.
            assertEquals(c[1], next == null ? null : next.getComponent().getClassName());
            // The player finishes in every case, whether or not a list screen is reopened.
            assertTrue(a.isFinishing());
        }
    }

    /**
     * Builds the launch intent with the four extras PlayVideoActivity reads and runs it through
     * setup, so create, start and resume have all run before the activity is returned. details is
     * null for pages that load from the server.
     */
    private static PlayVideoActivity open(String id, String page, String caller, VideoItem details) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayVideoActivity.class)
                .putExtra("current_video_id", id).putExtra("page_type", page).putExtra("calling_activity", caller)
                .putExtra("video_details", details);
        return Robolectric.buildActivity(PlayVideoActivity.class, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the favorite button and waits until the app has logged the reply under the tag. */
    private static void tapFav(Activity a, String tag) throws InterruptedException {
        // Entries are counted before the click, so only a new reply under the tag ends the wait,
        // not an earlier one.
        int replies = ShadowLog.getLogsForTag(tag).size();
        a.findViewById(R.id.lin_add_fav_layout).performClick();
        waitFor(() -> ShadowLog.getLogsForTag(tag).size() > replies);
    }

    /**
     * Scans the videos_list array of a server reply for an entry whose video_id equals id and
     * returns it, or null if none matches. Any exception, including a malformed reply, is rethrown
     * as AssertionError, so callers handle no checked exception and a bad reply fails the test.
     */
    private static JSONObject listed(String path, String id) {
        try {
            JSONArray list = call(path).getJSONArray("videos_list");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("video_id").equals(id)) {
                    return list.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
