/*
 * Broadcast receiver that, on each intent it receives, checks the active network and passes the
 * result to one static listener. The Application's setConnectivityListener writes that listener,
 * so only the screen that registered last is told. isConnected can also be called directly; it
 * goes through VolleyQueue's instance, so the Application's onCreate must have run first.
 */
package com.ixmevel.khmersongsmusic.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the screen set through VolleyQueue.setConnectivityListener of each connectivity change.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
    public static ConnectivityListener connectivityListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (connectivityListener != null) {
            // The intent's contents are not read; the network state is queried again, so any
            // broadcast triggers a fresh check.
            connectivityListener.onConnectionChanged(isConnected());
        }
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) VolleyQueue.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // A network that is still coming up counts as connected; having no active network gives
        // false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityListener {
        void onConnectionChanged(boolean isConnected);
    }
}
