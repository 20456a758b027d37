/*
 * Tests the splash screen's startup. After a connectivity broadcast it registers the device with
 * the server, fills ApiConfig.secretKey, androidRefId and token, starts HomeActivity once and
 * finishes. The ApiConfig fields are static and shared, so setup clears them, and tests wait for
 * token to become non-empty to know registration finished. Other tests cover the daily reminder
 * alarm and its notification, a refused access code, the offline retry dialog and reuse of the
 * stored device id. started() drains the activities the application launched after giving late
 * replies time to arrive.
 */
package com.ixmevel.khmersongsmusic.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.ixmevel.khmersongsmusic.TestSupport;
import com.ixmevel.khmersongsmusic.utils.ApiConfig;
import com.ixmevel.khmersongsmusic.utils.ReminderNotification;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        TestSupport.registerDevice();
        // These static values survive between tests, and clearing them makes each test begin
        // unregistered.
        ApiConfig.secretKey = ApiConfig.androidRefId = ApiConfig.token = "";
    }

    @Test
    public void registersInTwoStepsAndOpensHomeOnce() throws Exception {
        SplashScreenActivity splash = launch().get();
        connectivityChanged();
        TestSupport.waitFor(() -> !ApiConfig.token.isEmpty());
        // Once registration is done, a server call succeeds.
        assertEquals("true", TestSupport.call("history/getHistory.php").getString("success"));
        // Home must be started exactly once, even after further replies have had time to arrive.
        assertEquals(List.of(HomeActivity.class.getName()), started());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void schedulesDailyReminderThatOpensApp() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        long minute = 60_000;
        try {
            // Launched at 10:00 the reminder is due at 19:33 today; launched at 20:00, at 19:33 tomorrow.
            for (long[] localAndDue : new long[][] {{600, 573}, {1200, 1413}}) {
                long now = System.currentTimeMillis();
                // Picks a zone offset in minutes, from -720 to 719, that makes local time equal
                // the wanted minute of day. At 03:00 UTC (minute 180) with a target of 600,
                // floorMod(600 - 180 + 720, 1440) - 720 = 420, a +7h zone in which it is 10:00.
                long offset = Math.floorMod(localAndDue[0] - now / minute % 1440 + 720, 1440) - 720;
                TimeZone.setDefault(new SimpleTimeZone((int) (offset * minute), "local"));
                launch();
                ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
                // The alarm must be a wall-clock alarm that repeats daily.
                assertEquals(AlarmManager.RTC, alarm.getType());
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
                // Minutes until the trigger, with one minute of tolerance for rounding and launch
                // time. 19:33 is minute 1173, so the wait from 10:00 is 1173 - 600 = 573, and from
                // 20:00 it is 1173 + 1440 - 1200 = 1413.
                assertEquals(localAndDue[1], (alarm.getTriggerAtMs() - now) / minute, 1);
                assertEquals(ReminderNotification.class.getName(),
                        shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            }
            // Firing the alarm must post a notification.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone);
        }
        shadowOf(getMainLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's channel must exist, and tapping the notification must open the splash
        // screen.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(SplashScreenActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void refusedAccessCodeStaysOnSplash() throws Exception {
        // A wrong access code must make registration fail.
        ApiConfig.secureAccessCode = "wrong";
        try {
            SplashScreenActivity splash = launch().get();
            connectivityChanged();
            // Nothing starts and no secret key is stored.
            assertEquals(List.of(), started());
            assertEquals("", ApiConfig.secretKey);
            assertFalse(splash.isFinishing());
        } finally {
            // The shared static is put back so that later tests can register.
            ApiConfig.secureAccessCode = "local-access-code";
        }
    }

    @Test
    public void offlineDialogRetriesUntilOnline() throws Exception {
        TestSupport.setOnline(false);
        launch();
        connectivityChanged();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Retrying while still offline keeps the dialog up and starts nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Advancing one second lets any delayed retry run before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dialog.isShowing());
        assertEquals(List.of(), started());

        TestSupport.setOnline(true);
        // Once online, retrying closes the dialog and registration proceeds through to Home.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        TestSupport.waitFor(() -> !ApiConfig.token.isEmpty());
        assertEquals(List.of(HomeActivity.class.getName()), started());
    }

    @Test
    public void laterLaunchKeepsDeviceId() throws Exception {
        ActivityController<SplashScreenActivity> first = launch();
        connectivityChanged();
        TestSupport.waitFor(() -> !ApiConfig.token.isEmpty());
        // The device id is kept in default shared preferences, and UUID.fromString throws if it is
        // not a valid UUID.
        String uuid = PreferenceManager.getDefaultSharedPreferences(app).getString("android_uuid", "");
        UUID.fromString(uuid);
        String refId = ApiConfig.androidRefId;
        // The first splash is destroyed so that only the second one reacts to the next broadcast.
        first.pause().stop().destroy();

        // Only the token is cleared, so the wait below detects the second registration.
        ApiConfig.token = "";
        launch();
        connectivityChanged();
        TestSupport.waitFor(() -> !ApiConfig.token.isEmpty());
        // The second launch must reuse the stored UUID and get the same reference id back.
        assertEquals(uuid, PreferenceManager.getDefaultSharedPreferences(app).getString("android_uuid", ""));
        assertEquals(refId, ApiConfig.androidRefId);
    }

    private ActivityController<SplashScreenActivity> launch() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup();
    }

    /** The system's broadcast; the splash acts on it after one second. */
    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Lets any further replies arrive, then lists the activities started. */
    private List<String> started() throws InterruptedException {
        // About one second of real time in 20 ms steps, running main-thread work on each step, so
        // replies from background threads can arrive and be handled.
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> names = new ArrayList<>();
        // Takes started intents until none remain, so each call sees only the starts made since
        // the previous call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }
}
