/*
 * Checks that each main screen registers exactly one receiver for the connectivity broadcast once
 * set up, and removes it when destroyed. Screens are checked one after another on the same
 * application, so a receiver left behind by one screen would also break the count for the next.
 */
package com.ixmevel.khmersongsmusic.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ixmevel.khmersongsmusic.TestSupport;
import com.ixmevel.khmersongsmusic.activity.FavoriteActivity;
import com.ixmevel.khmersongsmusic.activity.HistoryActivity;
import com.ixmevel.khmersongsmusic.activity.HomeActivity;
import com.ixmevel.khmersongsmusic.activity.SearchResultsActivity;
import com.ixmevel.khmersongsmusic.activity.SearchVideoActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityReceiverTest {
    @Test
    public void eachScreenListensForConnectivityOnceWhileItLives() throws Exception {
        TestSupport.registerDevice();
        Application app = RuntimeEnvironment.getApplication();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // One intent with a query extra serves every screen, so SearchResultsActivity has its
        // query.
        Intent search = new Intent().putExtra("query", "love");
        for (Class<? extends Activity> screen : List.of(HomeActivity.class, FavoriteActivity.class,
                HistoryActivity.class, SearchVideoActivity.class, SearchResultsActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, search).setup();
            // The screen name labels the failure, and a count of exactly one catches both a
            // missing and a doubled registration.
            assertEquals(screen.getSimpleName(), 1, shadowOf(app).getReceiversForIntent(change).size());
            // The full teardown must unregister the receiver before the next screen is checked.
            controller.pause().stop().destroy();
            assertEquals(screen.getSimpleName(), 0, shadowOf(app).getReceiversForIntent(change).size());
        }
    }
}
