/*
 * Robolectric tests of the Account tab's rows on HomeActivity. Online, each row starts its screen:
 * history, favorites, a share chooser or the policy page. Offline, each row shows a dialog and
 * starts nothing. The home helper registers a fresh device with the test server and sets
 * connectivity before building the activity, so the network state is fixed before any click.
 */
package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.TestSupport;
import com.ixmevel.khmersongsmusic.activity.FavoriteActivity;
import com.ixmevel.khmersongsmusic.activity.HistoryActivity;
import com.ixmevel.khmersongsmusic.activity.HomeActivity;
import com.ixmevel.khmersongsmusic.activity.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    @Test
    public void rowsOpenHistoryFavoritesShareAndPolicyOnline() throws Exception {
        HomeActivity activity = home(true);
        // Without a registered plain-text SEND handler, the share intent has nowhere to resolve,
        // so this must come before the share click.
        TestSupport.installHandlerFor(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.history_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // intent started by the click just before it.
        assertEquals(HistoryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.favorite_layout).performClick();
        assertEquals(FavoriteActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.share_layout).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT, so the type and the text are
        // checked on that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with the app name and a newline and must contain a store details
        // link; passing text as the message prints it whole on failure.
        assertTrue(text, text.startsWith("Khmer Songs Music\n"));
        assertTrue(text, text.contains("https://play.google.com/store/apps/details?id="));
        activity.findViewById(R.id.privacypolicy_layout).performClick();
        assertEquals(WebViewActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachRowShowsTheDialogOffline() throws Exception {
        HomeActivity activity = home(false);
        for (int id : new int[] {R.id.history_layout, R.id.favorite_layout, R.id.share_layout, R.id.privacypolicy_layout}) {
            activity.findViewById(id).performClick();
            // getLatestAlertDialog returns the most recent dialog, so each pass of the loop checks
            // the dialog its own click opened.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the dismissal posted by the button click run before
            // isShowing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        // All four clicks together started nothing, so the queue of started intents is empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void privacyRowShowsThePolicyPageAndUpReturns() throws Exception {
        HomeActivity activity = home(true);
        activity.findViewById(R.id.privacypolicy_layout).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent the row started is fed into a real WebViewActivity to check its title, the
        // URL it loaded and its up handling.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Privacy policy", ((Toolbar) page.findViewById(R.id.toolbar_web_view)).getTitle());
        assertEquals("http://policy.example/app/privacypolicy.html",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        // clickMenuItem with the home id goes through onOptionsItemSelected, whose back press
        // finishes the page.
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }

    private static HomeActivity home(boolean online) throws Exception {
        TestSupport.registerDevice();
        TestSupport.setOnline(online);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }
}
