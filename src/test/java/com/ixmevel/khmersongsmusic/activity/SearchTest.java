/*
 * Exercises the two search screens under Robolectric. SearchVideoActivity lists past terms from
 * the server and takes new queries from a toolbar SearchView. SearchResultsActivity lists videos
 * for its query extra and opens PlayVideoActivity. Search history is written and read straight on
 * the server through addTerm and latestTerm, both in Java-escaped form, so a query the screen
 * saved can be compared afterwards. Offline cases call TestSupport.setOnline(false) and expect an
 * alert instead of navigation, and the rating tests launch the search screen twice and act on the
 * RatingDialog that the second launch shows.
 */
package com.ixmevel.khmersongsmusic.activity;

import static com.ixmevel.khmersongsmusic.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.TestSupport;
import com.ixmevel.khmersongsmusic.model.VideoItem;

import org.apache.commons.text.StringEscapeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Non-ASCII terms, so the Java escaping in addTerm and latestTerm is exercised.
     */
    private static final String SONG = "\u1785\u1798\u17D2\u179A\u17C0\u1784";
    private static final String LOVE = "\u179F\u17D2\u1793\u17C1\u17A0\u17B6";

    @Before
    public void register() throws Exception {
        TestSupport.registerDevice();
    }

    @Test
    public void listsPastTermsNewestFirstAndTapSubmitsOne() throws Exception {
        // Terms are added oldest first, and the list must show them newest first.
        addTerm(SONG);
        addTerm("love song");
        SearchVideoActivity activity = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.search_recyclerview);
        // Waiting for an adapter lets the asynchronous load finish before rows are counted.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("love song", text(row(list, 0), R.id.search_term));
        assertEquals(SONG, text(row(list, 1), R.id.search_term));
        // While terms are present, the empty-list placeholder stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.searchvid_placeholder).getVisibility());
        // Row 1 holds the older term, SONG, so tapping it must open results for SONG.
        row(list, 1).performClick();
        assertOpensResults(activity, SONG);
    }

    @Test
    public void searchFieldOpensAtOnceAndCollapsingCloses() throws Exception {
        SearchVideoActivity activity = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        MenuItem item = searchItem(activity);
        // The search field is already expanded once setup ends, with no tap needed.
        assertTrue(item.isActionViewExpanded());
        item.collapseActionView();
        // Collapsing the field leaves the search screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void submittingQuerySavesTermAndOpensResults() throws Exception {
        // One non-ASCII query and one containing a space cover both the escaping and the '+'
        // encoding used when saving.
        for (String query : new String[] {LOVE, "khmer song"}) {
            SearchVideoActivity activity = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
            ((SearchView) searchItem(activity).getActionView()).setQuery(query, true);
            assertOpensResults(activity, query);
        }
    }

    @Test
    public void offlineShowsDialogInsteadOfSearching() throws Exception {
        addTerm(SONG);
        SearchVideoActivity activity = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.search_recyclerview);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // Going offline only after the list has loaded means that only the actions below meet the
        // offline state.
        TestSupport.setOnline(false);
        ((SearchView) searchItem(activity).getActionView()).setQuery(LOVE, true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        row(list, 0).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // The newest saved term is still SONG, which proves the offline query LOVE was never
        // saved.
        assertEquals(StringEscapeUtils.escapeJava(SONG), latestTerm());
    }

    @Test
    public void placeholdersWhenNothingFound() throws Exception {
        SearchVideoActivity search = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        // This test adds no terms, so the search screen must show its placeholder.
        TestSupport.waitFor(() -> search.findViewById(R.id.searchvid_placeholder).getVisibility() == View.VISIBLE);
        // zzz matches no video on the server, so the results screen shows its placeholder.
        SearchResultsActivity results = results("zzz");
        TestSupport.waitFor(() -> results.findViewById(R.id.searchres_placeholder).getVisibility() == View.VISIBLE);
    }

    @Test
    public void resultsListedAndOneOpensWithItsDetails() throws Exception {
        SearchResultsActivity activity = results(LOVE);
        RecyclerView list = activity.findViewById(R.id.searchresult_videos_recyclerview);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        // The server returns eight matches for LOVE, with kh01 and its title first.
        assertEquals(8, list.getAdapter().getItemCount());
        assertEquals(SONG + LOVE, text(row(list, 0), R.id.video_title));
        row(list, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("kh01", intent.getStringExtra("current_video_id"));
        // These are the extras PlayVideoActivityTest uses for its search page case, where details
        // come from the VideoItem.
        assertEquals("search", intent.getStringExtra("page_type"));
        assertEquals("Search Results", intent.getStringExtra("calling_activity"));
        VideoItem details = (VideoItem) intent.getSerializableExtra("video_details");
        assertEquals(SONG + LOVE, details.getTitle());
        assertEquals(SONG + " , " + LOVE + " , love , khmer", details.getTags());
    }

    @Test
    public void resultsOfflineDialogAndBackOrUpReturnToSearch() throws Exception {
        SearchResultsActivity activity = results("hip hop");
        RecyclerView list = activity.findViewById(R.id.searchresult_videos_recyclerview);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        TestSupport.setOnline(false);
        // When offline, tapping a result shows an alert and starts nothing.
        row(list, 0).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Back and the toolbar up button must both reopen the search screen and finish the results
        // screen. A fresh results screen is used for up because the first one is already
        // finishing.
        activity.onBackPressed();
        assertReturnsToSearch(activity);
        SearchResultsActivity other = results("hip hop");
        shadowOf(other).clickMenuItem(android.R.id.home);
        assertReturnsToSearch(other);
    }

    @Test
    public void lowRatingOnSecondVisitSendsFeedbackMail() throws Exception {
        // A mail-type SEND handler is installed first; the share test shows that without one,
        // nothing is started.
        TestSupport.installHandlerFor(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        RatingDialog dialog = secondVisitPrompt();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(2);
        EditText feedback = dialog.findViewById(R.id.dialog_rating_feedback);
        assertEquals(View.VISIBLE, feedback.getVisibility());
        feedback.setText("More old songs");
        dialog.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        // The chooser is recorded on the activity that owns the dialog, so that activity's shadow
        // is the one queried.
        Intent chooser = shadowOf(ownerOf(dialog)).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("message/rfc822", sent.getType());
        assertEquals("More old songs", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void highRatingOnSecondVisitOpensStore() throws Exception {
        RatingDialog dialog = secondVisitPrompt();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(4);
        Intent store = shadowOf(ownerOf(dialog)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixmevel.khmersongsmusic", store.getDataString());
        assertFalse(dialog.isShowing());
    }

    /**
     * Launches the search screen twice. The first launch must not show the rating dialog and the
     * second must show it. The shown dialog is returned for the caller to rate.
     */
    private RatingDialog secondVisitPrompt() {
        Robolectric.buildActivity(SearchVideoActivity.class).setup();
        // instanceof is also false for null, so a first launch that shows no dialog at all passes.
        assertFalse(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        Robolectric.buildActivity(SearchVideoActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RatingDialog && dialog.isShowing());
        return (RatingDialog) dialog;
    }

    private static Activity ownerOf(Dialog dialog) {
        // The dialog's context wraps the activity, and unwrapping one level gives the activity
        // whose started intents are checked.
        return (Activity) ((android.content.ContextWrapper) dialog.getContext()).getBaseContext();
    }

    /**
     * Checks that the screen started SearchResultsActivity with the query and is finishing. It
     * then waits until the server's newest term equals the escaped query, because the save
     * completes asynchronously.
     */
    private static void assertOpensResults(Activity activity, String query) throws InterruptedException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(query, intent.getStringExtra("query"));
        assertTrue(activity.isFinishing());
        String saved = StringEscapeUtils.escapeJava(query);
        TestSupport.waitFor(() -> saved.equals(latestTerm()));
    }

    private static void assertReturnsToSearch(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static SearchResultsActivity results(String query) {
        Intent intent = new Intent().putExtra("query", query);
        return Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
    }

    private static MenuItem searchItem(Activity activity) {
        // Pending main-thread work runs first, so the toolbar menu is in place before the item is
        // looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar_search)).getMenu().findItem(R.id.action_search);
    }

    /**
     * Saves a term on the server directly, Java-escaped and with spaces turned into '+' for the
     * query string, so "love song" is sent as love+song.
     */
    private static void addTerm(String term) throws Exception {
        TestSupport.call("search/addToSearchHistory.php?search_term="
                + StringEscapeUtils.escapeJava(term).replace(' ', '+'));
    }

    /**
     * Asks the server for the range start=1 to end=1, meaning the single newest term, and returns
     * it still escaped. Any failure, such as an empty list making getJSONObject(0) throw, returns
     * null, so a waitFor on it keeps polling.
     */
    private static String latestTerm() {
        try {
            return TestSupport.call("search/getSearchedTerms.php?start=1&end=1")
                    .getJSONArray("search_terms_list").getJSONObject(0).getString("search_term");
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
