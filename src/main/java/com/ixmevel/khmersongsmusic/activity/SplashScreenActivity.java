/*
 * Runs app start-up. It initialises the ad, consent and analytics SDKs, schedules a daily reminder
 * alarm and keeps a per-install UUID in default SharedPreferences. It then registers with the
 * server through two chained requests: fetchSecretKey stores a secret key in ApiConfig and calls
 * registerUuid, which stores the returned reference id and token and opens HomeActivity. The chain
 * starts from a Handler message posted one second after onConnectionChanged or the dialog's button
 * reports that the device is online. An offline report posts the other message, which shows a
 * non-cancelable dialog.
 */
package com.ixmevel.khmersongsmusic.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import com.applovin.sdk.AppLovinSdk;
import com.flurry.android.FlurryAgent;
import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.utils.ApiConfig;
import com.ixmevel.khmersongsmusic.utils.ConnectivityReceiver;
import com.ixmevel.khmersongsmusic.utils.ReminderNotification;
import com.ixmevel.khmersongsmusic.utils.VolleyQueue;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.privacy.ConsentDialogListener;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.ConsentStatusChangeListener;
import com.mopub.common.privacy.PersonalInfoManager;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity implements ConnectivityReceiver.ConnectivityListener {
    /**
     * Wraps StartupMessageHandler; the only messages it acts on are 0, which starts registration,
     * and 1, which shows the dialog.
     */
    Handler handler;
    AlertDialog noInternetDialog;
    private BroadcastReceiver connectivityReceiver;
    private String androidUuid;
    /**
     * Can be null if the SDK provides none, so every use below checks for null first.
     */
    private PersonalInfoManager personalInfoManager;
    private BroadcastReceiver reminderReceiver;
    AlarmManager alarmManager;
    /**
     * Once SDK initialization finishes, loads the consent dialog only if the SDK says one is
     * needed; the listener from createConsentDialogListener shows it after it loads.
     */
    private SdkInitializationListener createSdkInitializationListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d("init mopub", "SDK initialized.");
                if (personalInfoManager != null && personalInfoManager.shouldShowConsentDialog()) {
                    personalInfoManager.loadConsentDialog(createConsentDialogListener());
                }
            }
        };
    }
    /**
     * Second step of the registration chain. It sends this install's UUID together with the secret
     * key obtained by fetchSecretKey, and on success stores android_ref_id and token in ApiConfig,
     * where later requests read them for their headers. openHome runs only when success is "true";
     * any other reply, parse error or network error leaves the splash screen open, and nothing
     * here retries.
     */
    private void registerUuid() {
        //register android id
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiConfig.baseUrl + "registration/UUIDRegistration.php"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("JSON response-token", "response received");


                try {
                    JSONObject objResponse = new JSONObject(response);
                    if (objResponse.getString("success").equals("true")) {
                        String androidRefId = objResponse.getString("android_ref_id");
                        String token = objResponse.getString("token");

                        ApiConfig.androidRefId = androidRefId;
                        ApiConfig.token = token;
                        Log.d("Android Ref ID & token", androidRefId + " [token hidden]");


                        openHome();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("error", "Error: "
                        + error.getMessage());
            }
        }) {

            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("android_uuid", androidUuid);
                headers.put("secret_key", ApiConfig.secretKey);
                return headers;
            }

        };

        /* Add your Requests to the RequestQueue to execute */
        VolleyQueue.getInstance().addToRequestQueue(stringRequest);
    }

    private void registerConnectivityReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // The ReminderNotification instance also receives connectivity broadcasts; it is the
            // same class that the reminder alarm's PendingIntent targets.
            registerReceiver(reminderReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            registerReceiver(reminderReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void initializeMoPubSdk() {
        // The SDK is configured with the banner ad unit id.
        final SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(getString(R.string.mopub_banner_ad_id)).build();
        MoPub.initializeSdk(SplashScreenActivity.this, sdkConfiguration, createSdkInitializationListener());
    }
    /**
     * First step of the chain. It authenticates with ApiConfig.secureAccessCode, stores the
     * returned secret key and only then calls registerUuid, whose headers need that key; the two
     * requests therefore run in sequence, not in parallel.
     */
    private void fetchSecretKey() {
        //fetch the secret key, then register the android id
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, ApiConfig.baseUrl + "registration/getSecretKey.php"
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("JSON response-key", "response received");

                try {
                    JSONObject objResponse = new JSONObject(response);
                    if (objResponse.getString("success").equals("true")) {
                        String secretKey = objResponse.getString("secret_key");
                        ApiConfig.secretKey = secretKey;

                        registerUuid();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("error", "Error: "
                        + error.getMessage());
            }
        }) {

            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("secure_access_code", ApiConfig.secureAccessCode);
                return headers;
            }
        };

        /* Add your Requests to the RequestQueue to execute */
        VolleyQueue.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Finishing removes the splash screen, so Back from HomeActivity does not return here.
     */
    private void openHome() {
        Intent i = new Intent(SplashScreenActivity.this, HomeActivity.class);
        startActivity(i);
        finish();
    }
    private class StartupMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Any value other than 0 or 1 is ignored but still reported as handled.
            switch (msg.what) {
                case 0:  //connected: start registration
                    fetchSecretKey();
                    break;
                case 1:  //no Internet
                    noInternetDialog.show();
                    //reduce font size for dialog box buttons
                    noInternetDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(14);
                    break;
            }
            return true;
        }
    }
    /**
     * After every consent state change, loads the consent dialog again if the SDK still asks for
     * one.
     */
    private ConsentStatusChangeListener createConsentStatusListener() {
        return new ConsentStatusChangeListener() {
            @Override
            public void onConsentStateChange(ConsentStatus oldConsentStatus, ConsentStatus newConsentStatus, boolean canCollectPersonalInformation) {
                Log.d("mopub gdpr", "Consent: " + newConsentStatus.name());
                //  React to change in CONSENT state, if desired
                if (personalInfoManager != null && personalInfoManager.shouldShowConsentDialog()) {
                    personalInfoManager.loadConsentDialog(createConsentDialogListener());
                }
            }
        };
    }
    private ConsentDialogListener createConsentDialogListener() {
        return new ConsentDialogListener() {
            @Override
            public void onConsentDialogLoaded() {
                if (personalInfoManager != null) {
                    personalInfoManager.showConsentDialog();
                }
            }

            @Override
            public void onConsentDialogLoadFailed(MoPubErrorCode errorCode) {
                Log.d("Consent failed load", "Consent dialog failed to load.");
            }
        };
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The consent check waits for the listener passed here; personalInfoManager is fetched
        // right after, so the null checks in the callbacks cover the case where it is not yet set.
        initializeMoPubSdk();
        //Get the PersonalInfoManager from the top-level MoPub SDK object.
        personalInfoManager = MoPub.getPersonalInformationManager();
        //Listen for changes to Consent State.
        if (personalInfoManager != null) {
            personalInfoManager.subscribeConsentStatusChangeListener(createConsentStatusListener());
        }
        AppLovinSdk.initializeSdk(getApplicationContext());
        //Enable analytics
        FlurryAgent.Builder flurryAgentBuilder = new FlurryAgent.Builder();
        flurryAgentBuilder.withLogEnabled(true);
        flurryAgentBuilder.build(this, getString(R.string.flurry_key));
        setContentView(R.layout.activity_splashscreen);
        // Get a handle to the AlarmManager
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Schedule the daily reminder notification (runs every 24 hours)
        scheduleDailyReminder();
        // Reuses the stored UUID when one exists and otherwise creates a random one. The value is
        // written back on every launch, so the first run's UUID stays for all later runs, and the
        // server sees the same install each time.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String savedUuid = preferences.getString("android_uuid", "");

        if (!savedUuid.equals("")) {
            androidUuid = savedUuid;

        } else {
            androidUuid = UUID.randomUUID().toString();
        }

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString("android_uuid", androidUuid);
        editor.apply();

        handler = new Handler(new StartupMessageHandler());
        connectivityReceiver = new ConnectivityReceiver();
        reminderReceiver = new ReminderNotification();
        // Both receivers are registered here and unregistered together in onDestroy.
        registerConnectivityReceivers();

        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this, R.style.Theme_Sphinx_Dialog_Alert);
        TextView title = new TextView(this);
        title.setText(R.string.alert_title);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(22);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setTextColor(getResources().getColor(R.color.colorAccent));

        builder.setMessage("Please connect to the Internet to proceed to the App")
                .setCustomTitle(title)
                .setCancelable(false)
                .setPositiveButton("Yes! I am now connected to the internet", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Checks the connection again on each tap. If online, the dialog is
                        // dismissed and registration starts a second later; if offline, message 1
                        // is posted and the dialog, closed by the tap, is shown again.
                        boolean isConnected = ConnectivityReceiver.isConnected();

                        handleConnectivity(isConnected);
                    }
                });

        noInternetDialog = builder.create();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(reminderReceiver);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Registers this activity with the queue singleton so connectivity changes reach
        // onConnectionChanged.
        VolleyQueue.getInstance().setConnectivityListener(this);
    }

    /**
     * Sets today's date at 19:33:00 local time, moves it to tomorrow if that time has passed, and
     * sets an inexact daily RTC alarm that broadcasts to ReminderNotification. For example, at
     * 20:00 the first alarm is 19:33 tomorrow and at 18:00 it is 19:33 today. The same intent and
     * request code 0 give the same PendingIntent, so each launch replaces the earlier alarm
     * instead of adding another.
     */
    public void scheduleDailyReminder() {
        Calendar calendar = Calendar.getInstance();
        Calendar currentTime = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 19); // 7:33 PM
        calendar.set(Calendar.MINUTE, 33);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(this, ReminderNotification.class);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, 0);
        long calendarTime = calendar.getTimeInMillis();
        // The comparison uses >=, so a target equal to the current time still counts as today.
        if (calendarTime >= currentTime.getTimeInMillis()) {
            alarmManager.setInexactRepeating(AlarmManager.RTC, calendarTime, AlarmManager.INTERVAL_DAY, pending);
        } else{
            // today's time has passed, start tomorrow
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendarTime = calendar.getTimeInMillis();
            alarmManager.setInexactRepeating(AlarmManager.RTC, calendarTime, AlarmManager.INTERVAL_DAY, pending);
        }
    }
    /**
     * Both outcomes post a message with a one-second delay rather than acting at once;
     * StartupMessageHandler then runs it on the handler's thread.
     */
    private void handleConnectivity(boolean isConnected) {
        if (isConnected) {
            noInternetDialog.dismiss();
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }
    @Override
    public void onConnectionChanged(boolean isConnected) {
        handleConnectivity(isConnected);
    }
}
