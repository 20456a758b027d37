/*
 * Application subclass that gives static access to itself through getInstance, set in onCreate. It
 * creates the Volley queue lazily on the first addToRequestQueue. Requests can be cancelled as a
 * group by tag; cancelling before any request was queued does nothing.
 */
package com.ixmevel.khmersongsmusic.utils;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's Application: holds the one Volley request queue and hands the screen in front to
 * ConnectivityReceiver.
 */
public class VolleyQueue extends Application {
    private static VolleyQueue instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized VolleyQueue getInstance() {
        // Null until Application.onCreate has run.
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }

    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Writes the static field on ConnectivityReceiver, replacing any listener set earlier.
     */
    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        ConnectivityReceiver.connectivityListener = listener;
    }
}
