/*
 * A manual run that checks nothing and prints output instead. It launches whatever activity the
 * manifest marks as launcher and sends a connectivity broadcast to the app's receivers. It then
 * waits until that screen starts the next one, builds HomeActivity from that intent, and prints
 * the titles of the first tab's rows.
 */
package com.ixmevel.khmersongsmusic;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixmevel.khmersongsmusic.activity.HomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start in its host: the server at ApiConfig.baseUrl must be running. Prints the first tab's titles. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is looked up by name, so this run follows whatever the manifest
        // declares.
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advances the main looper by one second of simulated time, so delayed work posted during
        // startup can run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent[] home = new Intent[1];
        // A one-element array lets the lambda store the started intent, because locals captured by
        // a lambda must be effectively final.
        TestSupport.waitFor(() -> (home[0] = shadowOf(app).getNextStartedActivity()) != null);

        RecyclerView list = Robolectric.buildActivity(HomeActivity.class, home[0]).setup().get()
                .findViewById(R.id.home_videos_recyclerview);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // A layout 100,000 pixels tall makes the RecyclerView create far more rows than one screen
        // holds, so the titles of all loaded items are printed rather than only the first few.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(100_000, EXACTLY));
        list.layout(0, 0, 1080, 100_000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.video_title);
            if (title != null) {
                System.out.println(title.getText());
            }
        }
    }
}
