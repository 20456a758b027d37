/*
 * Robolectric tests of HomeActivity against the test server. They cover the four tabs and their
 * toolbar titles, the three video lists with paging on scroll, row taps that open the player or
 * show an offline dialog, retrying a failed page, ignoring replies that arrive after the screen is
 * destroyed, the search action, and placeholders when requests are refused. Expected titles come
 * from calling the server directly with the same show_by value and range the list uses.
 */
package com.ixmevel.khmersongsmusic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.TestSupport;
import com.ixmevel.khmersongsmusic.utils.ApiConfig;
import com.mopub.nativeads.MoPubRecyclerAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Index 0, 1 and 2 of LISTS, PLACEHOLDERS and SHOW_BY describe the same tab, so the three
     * arrays must stay aligned when a list is added.
     */
    private static final int[] LISTS = {R.id.home_videos_recyclerview, R.id.viewcount_videos_recyclerview,
            R.id.rating_videos_recyclerview};
    private static final int[] PLACEHOLDERS = {R.id.home_placeholder, R.id.viewcount_placeholder, R.id.rating_placeholder};
    private static final String[] SHOW_BY = {"new", "view_count", "rating"};

    @Test
    public void showsFourTabsWithIconsAndFirstTitle() throws Exception {
        TestSupport.registerDevice();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        // The tab icons are text in custom views, so they are compared as strings.
        String[] glyphs = {"\u2302", "\u25B6", "\u2605", "\u263A"};
        for (int i = 0; i < 4; i++) {
            assertEquals(glyphs[i], ((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar_home);
        assertEquals("Home", toolbar.getTitle());
        String[] titles = {"Home", "View count", "Rating", "Account"};
        // Tabs are visited in the order 1, 2, 3, 0, so every selection is a change, including the
        // return to Home, whose title was already shown at start.
        for (int i : new int[] {1, 2, 3, 0}) {
            tabs.getTabAt(i).select();
            // Idling runs any main-thread work the selection posted before the title is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(titles[i], toolbar.getTitle());
        }
    }

    @Test
    public void eachListShowsItsFirstPageThenTheNextOnScroll() throws Exception {
        TestSupport.registerDevice();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int tab = 0; tab < 3; tab++) {
            RecyclerView rv = loaded(activity, tab);
            // The first page holds 10 items, matching start=1 to end=10 of page(tab, 1).
            assertEquals(10, rv.getAdapter().getItemCount());
            JSONArray first = page(tab, 1);
            String[] shown = new String[10];
            // Scrolling 50 pixels at a time for 40 steps moves the rows across the screen and
            // records each title by adapter position, so rows that are never all on screen at once
            // still get checked.
            for (int step = 0; step < 40; step++) {
                for (int c = 0; c < rv.getChildCount(); c++) {
                    shown[rv.getChildAdapterPosition(rv.getChildAt(c))] = title(rv.getChildAt(c));
                }
                rv.scrollBy(0, 50);
            }
            for (int i = 0; i < 10; i++) {
                assertEquals(title(first, i), shown[i]);
            }
            // Scrolling near the end requests the next page, which raises the count from 10 to 20;
            // waitFor polls until that reply arrives.
            TestSupport.waitFor(() -> rv.getAdapter().getItemCount() == 20);
            shadowOf(Looper.getMainLooper()).idle();
            // The large scroll stops at the end of the list, so the last visible position is 19,
            // the last item of the second page.
            rv.scrollBy(0, 100000);
            LinearLayoutManager layout = (LinearLayoutManager) rv.getLayoutManager();
            assertEquals("tab " + tab, 19, layout.findLastVisibleItemPosition());
            // page(tab, 11) asks for items 11 to 20, so its index 9 is item 20, shown at adapter
            // position 19.
            assertEquals(title(page(tab, 11), 9),
                    title(rv.findViewHolderForAdapterPosition(19).itemView));
        }
    }

    @Test
    public void tappingARowOpensItsVideoOnlineAndTheDialogOffline() throws Exception {
        TestSupport.registerDevice();
        TestSupport.setOnline(true);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int tab = 0; tab < 3; tab++) {
            row(loaded(activity, tab), 1).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
            // The started intent must carry row 1's video id from the first page, a page type of
            // "tab" followed by the tab number (tab1 to tab3, as in ApiConfig), and "Home" as the
            // calling activity.
            assertEquals(page(tab, 1).getJSONObject(1).getString("video_id"), intent.getStringExtra("current_video_id"));
            assertEquals("tab" + (tab + 1), intent.getStringExtra("page_type"));
            assertEquals("Home", intent.getStringExtra("calling_activity"));
        }
        // Going offline after the activity is built still produces the dialog, so connectivity is
        // checked when the row is tapped.
        TestSupport.setOnline(false);
        row(loaded(activity, 0), 1).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFailedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        TestSupport.registerDevice();
        // The working server address is saved so it can be put back after the requests that are
        // meant to fail.
        String server = ApiConfig.baseUrl;
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // After the first pages have loaded, baseUrl is switched to an address the test expects to
        // fail, so the second-page requests triggered by the scrolls below fail.
        ApiConfig.baseUrl = "http://localhost:1/";
        RecyclerView[] lists = new RecyclerView[3];
        for (int tab = 0; tab < 3; tab++) {
            lists[tab] = loaded(activity, tab);
            lists[tab].scrollBy(0, 100000);
        }
        // Putting the address back does not resend the failed requests; each page has to be
        // requested again.
        ApiConfig.baseUrl = server;
        for (int tab = 0; tab < 3; tab++) {
            RecyclerView rv = lists[tab];
            // Scrolling up and then down inside the condition fires the scroll listener on every
            // poll, until a repeated request succeeds and the count reaches 20.
            TestSupport.waitFor(() -> {
                rv.scrollBy(0, -50);
                rv.scrollBy(0, 50);
                return rv.getAdapter().getItemCount() == 20;
            });
            // Position 10 is the first item of the second page, which is item 11 on the server.
            assertEquals("tab " + tab, title(page(tab, 11), 0), title(row(rv, 10)));
        }
    }

    @Test
    public void leavingHomeBeforeItsListsArriveDropsTheirReplies() throws Exception {
        TestSupport.registerDevice();
        // The first page is fetched before the address is changed, so the hand-written replies
        // carry a well-formed list body.
        byte[] page = TestSupport.call("serveVideos/serveVideosToClient.php?show_by=new&start=1&end=10").toString()
                .getBytes(StandardCharsets.UTF_8);
        // A bare ServerSocket accepts the list requests but answers only after the activity has
        // been destroyed.
        try (ServerSocket held = new ServerSocket(0)) {
            ApiConfig.baseUrl = "http://localhost:" + held.getLocalPort() + "/";
            // pause, stop and destroy all run before any reply is written, so every reply arrives
            // after the screen is gone.
            Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
            // One request per list (newest, view count, rating) is accepted in turn.
            for (int list = 0; list < 3; list++) {
                try (Socket request = held.accept()) {
                    BufferedReader head = new BufferedReader(new InputStreamReader(request.getInputStream()));
                    // Reading header lines up to the blank line consumes the request head before
                    // the response is written.
                    while (!head.readLine().isEmpty()) {
                    }
                    // Content-Length and Connection: close let the client read exactly the body
                    // and then end the exchange.
                    request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + page.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    request.getOutputStream().write(page);
                }
            }
        }
        // The test has no assertion: it passes if delivering the late replies during about a
        // second of looper idling throws nothing on the destroyed activity.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void searchActionOpensSearch() throws Exception {
        TestSupport.registerDevice();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_search_home);
        assertEquals(SearchVideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void placeholdersShowWhenTheServerRefuses() throws Exception {
        TestSupport.registerDevice();
        // A wrong token makes the server refuse the list requests, and each of the three
        // placeholders must then become visible.
        ApiConfig.token = "bad";
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (int id : PLACEHOLDERS) {
            TestSupport.waitFor(() -> activity.findViewById(id).getVisibility() == View.VISIBLE);
        }
    }

    private static RecyclerView loaded(HomeActivity activity, int tab) throws Exception {
        RecyclerView rv = activity.findViewById(LISTS[tab]);
        // Waiting for a MoPubRecyclerAdapter rather than any adapter, plus at least one laid-out
        // child, means the final wrapping adapter is set and rows have been drawn.
        TestSupport.waitFor(() -> rv.getAdapter() instanceof MoPubRecyclerAdapter && rv.getChildCount() > 0);
        return rv;
    }

    private static JSONArray page(int tab, int start) throws Exception {
        // start and end are ten items apart and both included: page(tab, 1) asks for items 1 to
        // 10, and page(tab, 11) for items 11 to 20.
        return TestSupport.call("serveVideos/serveVideosToClient.php?show_by=" + SHOW_BY[tab] + "&start=" + start
                + "&end=" + (start + 9)).getJSONArray("videos_list");
    }

    private static String title(JSONArray videos, int i) throws Exception {
        // The server's title may contain Java-style escapes; unescaping them gives the text the
        // row displays, so the two compare equal.
        return StringEscapeUtils.unescapeJava(videos.getJSONObject(i).getString("title"));
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.video_title)).getText().toString();
    }

    private static View row(RecyclerView rv, int position) {
        // scrollToPosition followed by an idle brings the row onto the screen, so its view holder
        // exists.
        rv.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }
}
