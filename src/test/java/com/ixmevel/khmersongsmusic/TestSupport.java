/*
 * Shared helpers for the Robolectric tests. registerDevice starts the API server once per JVM,
 * points ApiConfig.baseUrl at it, and makes the two registration calls the app makes, leaving
 * secretKey, androidRefId and token in ApiConfig. call then sends those three values as headers.
 * The other helpers run the main looper until a condition holds, lay out a list to reach a row,
 * register another app's handler, and switch the reported network on or off.
 */
package com.ixmevel.khmersongsmusic;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixmevel.khmersongsmusic.utils.ApiConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.ApiServer;

/** Starts the API server stand-in once, registers devices with it and waits for replies. */
public final class TestSupport {
    private static ApiServer server;

    /** Points the app at the server stand-in and registers a fresh device, as the splash does. */
    public static void registerDevice() throws Exception {
        if (server == null) {
            // The static field keeps one server for every test in the JVM; later calls only
            // register a new device.
            server = ApiServer.start(0);
        }
        // The port is read back from the running server, so baseUrl matches it again even if a
        // test overwrote baseUrl earlier.
        ApiConfig.baseUrl = "http://localhost:" + server.port() + "/";
        // The second call needs the secret key returned by this one as a header, so the two calls
        // must run in this order.
        ApiConfig.secretKey = post("registration/getSecretKey.php", "secure_access_code", ApiConfig.secureAccessCode)
                .getString("secret_key");
        // A random UUID makes each call register a device the server has not seen before.
        JSONObject registration = post("registration/UUIDRegistration.php", "android_uuid", UUID.randomUUID().toString(),
                "secret_key", ApiConfig.secretKey);
        ApiConfig.androidRefId = registration.getString("android_ref_id");
        ApiConfig.token = registration.getString("token");
    }

    /** A call of this device, as the app makes it. */
    public static JSONObject call(String path) throws Exception {
        return post(path, "android_ref_id", ApiConfig.androidRefId, "token", ApiConfig.token,
                "secret_key", ApiConfig.secretKey);
    }

    /**
     * headers must come as name, value pairs in order; for example ("token", "t") sets one header
     * named token.
     */
    private static JSONObject post(String path, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiConfig.baseUrl + path).openConnection();
        connection.setRequestMethod("POST");
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // getInputStream throws on an HTTP error status, so a refused call fails the test instead
        // of returning a body.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 passes with a 20 ms sleep give the ten-second limit; each pass first idles the main
        // looper, so Volley replies posted there are delivered before the condition is checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Lays the list out on a phone-sized screen and returns the row at the position. */
    public static View row(RecyclerView list, int position) {
        // Measuring and laying out creates holders only for positions that fit in 1920 pixels; for
        // a position outside that, findViewHolderForAdapterPosition returns null and the next step
        // throws NullPointerException.
        list.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Installs another app that accepts the intent, so that resolveActivity finds one. */
    public static void installHandlerFor(Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "other.app";
        handler.activityInfo.name = "other.app.Handler";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityReceiver.isConnected return false; the connected
        // Wi-Fi info makes it return true.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
