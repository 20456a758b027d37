/*
 * Shows the user's watch history, fetched from the backend, as a video list with native ads
 * inserted, plus a top banner and an interstitial before playback. onCreate calls setUpViews,
 * which requests the history, starts the banner and interstitial loads, registers a connectivity
 * receiver and prepares the offline dialog. The response handler turns each JSON entry into a
 * VideoItem in videoList, wraps the VideoAdapter in a MoPubRecyclerAdapter and toggles the
 * placeholder text. playVideo, called through the listener passed to the adapter, saves the chosen
 * video in fields that it or onInterstitialDismissed later use to open PlayVideoActivity and
 * finish this screen.
 */
package com.ixmevel.khmersongsmusic.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import com.ixmevel.khmersongsmusic.adapter.VideoAdapter;
import com.ixmevel.khmersongsmusic.model.VideoItem;
import org.apache.commons.text.StringEscapeUtils;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.utils.ApiConfig;
import com.ixmevel.khmersongsmusic.utils.ConnectivityReceiver;
import com.ixmevel.khmersongsmusic.utils.VideoClickListener2;
import com.ixmevel.khmersongsmusic.utils.VolleyQueue;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click, connectivity, banner and interstitial listener at once, so all of those
 * callbacks work with the same fields.
 */
public class HistoryActivity extends AppCompatActivity implements VideoClickListener2, ConnectivityReceiver.ConnectivityListener, MoPubView.BannerAdListener, MoPubInterstitial.InterstitialAdListener {

    RecyclerView recyclerView;
    private VideoClickListener2 playListener;
    /**
     * Empty at creation and only ever appended to by the history response handler. Its final size
     * decides whether the placeholder is shown.
     */
    private List<Object> videoList = new ArrayList<>();
    VideoAdapter videoAdapter;
    /**
     * Null until a successful history response creates it. From then on it is the RecyclerView
     * adapter, adding ad rows around the videoAdapter rows.
     */
    MoPubRecyclerAdapter adRecyclerAdapter;
    TextView placeholderView;

    private MoPubView topBannerAd;
    private MoPubInterstitial interstitialAd;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Filled by playVideo and read by onInterstitialDismissed, whose signature carries no video
     * details.
     */
    private String currentVideoId, pageType;
    /**
     * Created once during setup and shown again on each offline tap.
     */
    AlertDialog noInternetDialog;

    /**
     * Depends on setContentView having inflated activity_history, because every lookup below reads
     * that layout.
     */
    private void setUpViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_history);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.history));
        }

        recyclerView = (RecyclerView) findViewById(R.id.history_videos_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.swipeRefreshLayout_history);
        // Given to VideoAdapter so that row taps call back into playVideo.
        playListener = this;
        placeholderView = (TextView) findViewById(R.id.history_placeholder);

        // load History videos
        loadHistory();

        /////////////////////// ADS \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
        topBannerAd = findViewById(R.id.adView_history_top);
        // Loads at once, and onBannerLoaded makes the view VISIBLE when an ad is delivered.
        topBannerAd.setAdUnitId(getString(R.string.mopub_banner_ad_id));
        topBannerAd.setBannerAdListener(this);
        topBannerAd.loadAd();

        // Interstitial Ad
        interstitialAd = new MoPubInterstitial(HistoryActivity.this, getString(R.string.mopub_interstitial_ad_id));
        interstitialAd.setInterstitialAdListener(this);
        // Starts loading early so that an ad may be ready by the first playVideo call. If it is
        // not ready, the player opens directly.
        interstitialAd.load();

        /////////////////////// Connectivity Checks & Dialogs \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
        // register connection status listener
        connectivityReceiver = new ConnectivityReceiver();
        // Balanced by unregisterReceiver in onDestroy, giving one registration per activity
        // instance.
        registerConnectivityReceiver();
        // The title is a custom TextView, centred, 22sp, condensed bold, in the accent colour.
        // Because the dialog is not cancelable, only its positive button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Sphinx_Dialog_Alert);
        TextView myMsg = new TextView(this);
        myMsg.setText(R.string.alert_title);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextSize(22);
        myMsg.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        myMsg.setTextColor(getResources().getColor(R.color.colorAccent));
        builder.setMessage("Please connect to the Internet to proceed to the App")
                .setCustomTitle(myMsg)
                .setCancelable(false)
                .setPositiveButton("Yes! I am now connected to the internet", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        noInternetDialog = builder.create();
    }

    /**
     * Registers for CONNECTIVITY_ACTION on every API level. The two branches pass the same filter.
     */
    private void registerConnectivityReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new
                    IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        // Uses the field, which is the same view as the argument, since only topBannerAd registers
        // this listener.
        topBannerAd.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setUpViews runs its findViewById calls.
        setContentView(R.layout.activity_history);
        setUpViews();
    }

    @Override
    protected void onDestroy() {
        // Destroy the Interstitial
        interstitialAd.destroy();
        // only created once the history request succeeded
        if (adRecyclerAdapter != null) {
            adRecyclerAdapter.destroy();
        }
        // The banner and interstitial always exist once setUpViews has run, so only the adapter is
        // null-checked.
        topBannerAd.destroy();
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Load the next Interstitial
        interstitialAd.load();
        // Builds the player intent from the fields playVideo saved, marking the caller as History.
        // finish takes this screen off the back stack.
        Intent i = new Intent(this, PlayVideoActivity.class);
        i.putExtra("current_video_id", currentVideoId);
        i.putExtra("page_type", pageType);
        i.putExtra("calling_activity", "History");
        startActivity(i);
        finish();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // Problem loading ad
        interstitialAd.load();
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }

    /**
     * The home item is the toolbar up arrow and acts as back. All other items go to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MoPub is told about onPause, onResume and onStop so the SDK follows this activity's
        // lifecycle.
        MoPub.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Setting the listener on each resume makes VolleyQueue report to the screen that resumed
        // most recently.
        MoPub.onResume(this);

        // register connection status listener
        VolleyQueue.getInstance().setConnectivityListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    ///////////////////////////////////////////// API -> Load history \\\\\\\\\\\\\\\\\\\\\\\\\\\\
    public void loadHistory() {
        // The POST has no body, so the server relies on the headers from getHeaders.
        String URL = ApiConfig.baseUrl + "history/getHistory.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("JSON resp-get history", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String success = jObj.getString("success");
                            // A success value other than true skips parsing and adapter creation,
                            // and only the placeholder check below still runs.
                            if (success.equals("true")) {
                                JSONArray videosListJson = jObj.getJSONArray("videos_list");
                                // If any entry lacks a key, JSONException leaves the loop. Adapter
                                // setup and the placeholder update are then skipped, but earlier
                                // entries remain in videoList.
                                for (int j = 0; j < videosListJson.length(); j++) {
                                    JSONObject videoJson = videosListJson.getJSONObject(j);

                                    VideoItem video = new VideoItem(videoJson.getString("video_id"),
                                            videoJson.getString("time_elapsed"), StringEscapeUtils.unescapeJava(videoJson.getString("title")),
                                            StringEscapeUtils.unescapeJava(videoJson.getString("short_description")), videoJson.getString("thumbnail_medium"),
                                            StringEscapeUtils.unescapeJava(videoJson.getString("channel_name")),
                                            videoJson.getString("duration"), videoJson.getString("views"));

                                    videoList.add(video);
                                }
                                // Created before the ad wrapper, which takes it as the adapter it
                                // wraps.
                                videoAdapter = new VideoAdapter(HistoryActivity.this, "history", playListener, videoList);
                                recyclerView.setAdapter(videoAdapter);

                                /////////////////////// ADS \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
                                // MoPub native Ads
                                adRecyclerAdapter = new MoPubRecyclerAdapter(HistoryActivity.this, videoAdapter,
                                        new MoPubNativeAdPositioning.MoPubServerPositioning());

                                // MoPub ads setup
                                final MoPubStaticNativeAdRenderer moPubAdRenderer = new MoPubStaticNativeAdRenderer(
                                        new ViewBinder.Builder(R.layout.native_ad_layout)
                                                .titleId(R.id.native_title)
                                                .textId(R.id.native_text)
                                                .mainImageId(R.id.native_main_image)
                                                .iconImageId(R.id.native_icon_image)
                                                .callToActionId(R.id.native_cta)
                                                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                                .build());

                                // Facebook native Ads Setup
                                FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(
                                        new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_layout_fb)
                                                .advertiserNameId(R.id.native_title)
                                                .textId(R.id.native_text)
                                                .mediaViewId(R.id.native_media_view)
                                                .adIconViewId(R.id.native_icon)
                                                .callToActionId(R.id.native_cta)
                                                .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_layout)
                                                .build());

                                // Registering both renderers lets each native ad be drawn with a
                                // matching layout, native_ad_layout_fb or native_ad_layout.
                                adRecyclerAdapter.registerAdRenderer(facebookAdRenderer);
                                adRecyclerAdapter.registerAdRenderer(moPubAdRenderer);

                                // The wrapper replaces the plain adapter set just above, and ads
                                // are requested only once it is attached.
                                recyclerView.setAdapter(adRecyclerAdapter);
                                adRecyclerAdapter.loadAds(getString(R.string.mopub_native_ad_id));
                            }
                            // Example: success true with videos_list [] leaves the size at 0 and
                            // shows the placeholder. A list of three entries hides it.
                            if (videoList.size() == 0) {
                                placeholderView.setVisibility(View.VISIBLE);
                            } else {
                                placeholderView.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            // A JSON parse failure is only printed, leaving the screen as it was.
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Request failures are only logged. No placeholder change or retry follows.
                VolleyLog.d("error", "Error: " + error.getMessage());
            }
        }) {
            // Attaches the reference id, token and key from ApiConfig as HTTP headers on the
            // request.
            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("android_ref_id", ApiConfig.androidRefId);
                params.put("token", ApiConfig.token);
                params.put("secret_key", ApiConfig.secretKey);
                return params;
            }
        };
        // Enqueued on the shared VolleyQueue. One of the listeners above runs when the response
        // returns.
        VolleyQueue.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Connectivity updates delivered here leave the screen unchanged.
     */
    @Override
    public void onConnectionChanged(boolean isConnected) {
    }


    /**
     * Checks connectivity when the tap happens. If connected, a ready interstitial is shown and
     * playback follows its dismissal. Otherwise the player starts immediately. With no connection,
     * the dialog appears.
     */
    @Override
    public void playVideo(String videoId, String pageType) {
        // Check connectivity
        boolean isConnected = ConnectivityReceiver.isConnected();
        // Saved before the branch so the later dismissal callback can rebuild the same intent.
        currentVideoId = videoId;
        this.pageType = pageType;
        if (isConnected) {
            if (interstitialAd.isReady()) {
                // Show the ad
                interstitialAd.show();
            } else {
                // Otherwise, prepare to continue without an interstitial.
                Log.d("TAG", "The interstitial wasn't loaded yet.");
                Intent i = new Intent(this, PlayVideoActivity.class);
                i.putExtra("current_video_id", currentVideoId);
                i.putExtra("page_type", this.pageType);
                i.putExtra("calling_activity", "History");
                startActivity(i);
                finish();
            }
        } else {
            // Offline taps only show the dialog, and the video is not opened afterwards on its
            // own.
            noInternetDialog.show();
            // The positive button exists only after show creates the dialog views, so its text
            // size is set after show.
            noInternetDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(14);
        }
    }
}
