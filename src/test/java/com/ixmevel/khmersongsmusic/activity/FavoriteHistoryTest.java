/*
 * Runs the same checks against FavoriteActivity and HistoryActivity, each described by a Screen
 * record. A fresh device is registered before every test, so each screen starts out showing its
 * empty placeholder. Videos are added by calling the server directly rather than through the
 * interface, and each screen is built again afterwards so it fetches the new list.
 */
package com.ixmevel.khmersongsmusic.activity;

import static com.ixmevel.khmersongsmusic.TestSupport.call;
import static com.ixmevel.khmersongsmusic.TestSupport.row;
import static com.ixmevel.khmersongsmusic.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FavoriteHistoryTest {
    /**
     * add is the server path that adds a video; page and caller are the "page_type" and
     * "calling_activity" extras expected in the started player intent.
     */
    record Screen(Class<? extends AppCompatActivity> type, String add, int list, int placeholder, String page,
                  String caller) {
    }

    private static final Screen[] SCREENS = {
            new Screen(FavoriteActivity.class, "favorites/addToFavorites.php", R.id.favorite_videos_recyclerview,
                    R.id.fav_placeholder, "favorites", "Favorite"),
            new Screen(HistoryActivity.class, "history/addToViewedHistory.php", R.id.history_videos_recyclerview,
                    R.id.history_placeholder, "history", "History")};

    @Before
    public void register() throws Exception {
        TestSupport.registerDevice();
    }

    @Test
    public void listsDeviceVideosNewestFirstElseShowsPlaceholder() throws Exception {
        for (Screen s : SCREENS) {
            AppCompatActivity empty = Robolectric.buildActivity(s.type()).setup().get();
            // waitFor is needed because the placeholder becomes visible only after the list reply
            // arrives.
            waitFor(() -> empty.findViewById(s.placeholder()).getVisibility() == View.VISIBLE);

            // The videos are added in this order, so with newest first the second one added is
            // expected in row 0.
            call(s.add() + "?video_id=kh01");
            call(s.add() + "?video_id=kh05");
            // A new activity is built because the earlier one loaded its list before these videos
            // were added.
            AppCompatActivity a = Robolectric.buildActivity(s.type()).setup().get();
            RecyclerView rv = rows(a, s);
            assertEquals(2, rv.getAdapter().getItemCount());
            assertEquals(View.GONE, a.findViewById(s.placeholder()).getVisibility());
            assertEquals("Mekong Sunset Guitar", title(rv, 0));
            assertEquals("\u1785\u1798\u17D2\u179A\u17C0\u1784\u179F\u17D2\u1793\u17C1\u17A0\u17B6", title(rv, 1));
        }
    }

    @Test
    public void tapOpensPlayerOnlineElseShowsNoInternetDialog() throws Exception {
        for (Screen s : SCREENS) {
            // kh07 is the only video of this freshly registered device, so it is in row 0.
            call(s.add() + "?video_id=kh07");
            TestSupport.setOnline(true);
            AppCompatActivity a = Robolectric.buildActivity(s.type()).setup().get();
            row(rows(a, s), 0).performClick();
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(PlayVideoActivity.class.getName(), i.getComponent().getClassName());
            // Joining the three extras into one string compares them in a single assertion whose
            // failure message shows all three.
            assertEquals("kh07 " + s.page() + " " + s.caller(), i.getStringExtra("current_video_id") + " "
                    + i.getStringExtra("page_type") + " " + i.getStringExtra("calling_activity"));
            // The screen finishes itself after starting the player.
            assertTrue(a.isFinishing());

            TestSupport.setOnline(false);
            // Built after going offline, so the same tap on the row now finds no network.
            AppCompatActivity offline = Robolectric.buildActivity(s.type()).setup().get();
            row(rows(offline, s), 0).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Please connect to the Internet to proceed to the App", shadowOf(dialog).getMessage());
            assertNull(shadowOf(offline).getNextStartedActivity());
            // Unlike after the online tap, the screen stays open.
            assertFalse(offline.isFinishing());
        }
    }

    @Test
    public void upArrowGoesBack() {
        for (Screen s : SCREENS) {
            AppCompatActivity a = Robolectric.buildActivity(s.type()).setup().get();
            shadowOf(a).clickMenuItem(android.R.id.home);
            assertTrue(a.isFinishing());
            // The up arrow only finishes the screen; it starts no other screen.
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    /** Waits for the list reply and lays the rows out. */
    private static RecyclerView rows(AppCompatActivity a, Screen s) throws InterruptedException {
        RecyclerView rv = a.findViewById(s.list());
        // The adapter is set only after the list reply arrives, so once it is present the rows can
        // be laid out.
        waitFor(() -> rv.getAdapter() != null);
        return rv;
    }

    private static String title(RecyclerView rv, int position) {
        return ((TextView) row(rv, position).findViewById(R.id.video_title)).getText().toString();
    }
}
