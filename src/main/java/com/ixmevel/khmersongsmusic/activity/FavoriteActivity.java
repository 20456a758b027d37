/*
 * Shows the user's favorite videos, fetched from the backend, in a list with native ads mixed in,
 * plus a top banner and an interstitial that comes before playback. onCreate sets the layout and
 * calls setUpViews, which starts the favorites request, loads both ads, registers the connectivity
 * receiver and builds the no-internet dialog. When the POST response arrives, each JSON entry
 * becomes a VideoItem in videoList. The VideoAdapter is then wrapped in a MoPubRecyclerAdapter,
 * and the empty placeholder is shown or hidden. The adapter gets this activity as its
 * VideoClickListener2, and playVideo stores the chosen video in fields so that either playVideo or
 * onInterstitialDismissed can open PlayVideoActivity and finish this screen.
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
 * Implements every listener itself, so click, connectivity, banner and interstitial callbacks all
 * arrive here and share the fields below.
 */
public class FavoriteActivity extends AppCompatActivity implements VideoClickListener2, ConnectivityReceiver.ConnectivityListener,
        MoPubView.BannerAdListener, MoPubInterstitial.InterstitialAdListener {
    RecyclerView recyclerView;
    private VideoClickListener2 playListener;
    /**
     * Starts empty and is only appended to by the favorites response handler, so its size at the
     * end of that handler decides whether the placeholder is shown.
     */
    private List<Object> videoList = new ArrayList<>();
    VideoAdapter videoAdapter;
    /**
     * Wraps videoAdapter and replaces it as the RecyclerView adapter, adding native ad rows at
     * positions supplied by the ad server.
     */
    MoPubRecyclerAdapter adRecyclerAdapter;
    TextView placeholderView;
    private MoPubView topBannerAd;
    private MoPubInterstitial interstitialAd;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Written by playVideo and read by onInterstitialDismissed, because the dismissal callback
     * receives no video arguments of its own.
     */
    private String currentVideoId, pageType;
    /**
     * Built once in setUpViews and reused each time playVideo finds no connection.
     */
    AlertDialog noInternetDialog;

    /**
     * Must run after setContentView, because every findViewById here looks up views in the
     * activity_favorite layout.
     */
    private void setUpViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_favorite);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.favorites));
        }

        recyclerView = (RecyclerView) findViewById(R.id.favorite_videos_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.swipeRefreshLayout_favorite);
        // This reference is handed to VideoAdapter, which is how taps in the list reach playVideo.
        playListener = this;
        placeholderView = (TextView) findViewById(R.id.fav_placeholder);

        // load Favorite videos
        loadFavorites();

        /////////////////////// ADS \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\

        // Banner Ad @ Top
        topBannerAd = findViewById(R.id.adView_fav_top);
        // The banner is requested at once, and onBannerLoaded sets it VISIBLE when an ad arrives.
        topBannerAd.setAdUnitId(getString(R.string.mopub_banner_ad_id));
        topBannerAd.setBannerAdListener(this);
        topBannerAd.loadAd();

        // Interstitial Ad
        interstitialAd = new MoPubInterstitial(FavoriteActivity.this, getString(R.string.mopub_interstitial_ad_id));
        interstitialAd.setInterstitialAdListener(this);
        // Loaded early so that isReady can already be true when playVideo runs. If it is not
        // ready, playback starts without the ad.
        interstitialAd.load();


        /////////////////////// Connectivity Checks & Dialogs \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
        // register connection status listener
        connectivityReceiver = new ConnectivityReceiver();
        // Paired with the unregisterReceiver call in onDestroy, so each creation of the activity
        // registers exactly once.
        registerConnectivityReceiver();
        // Uses a hand-built TextView as the title so its size, condensed bold font and accent
        // colour can be set. setCancelable(false) stops back presses and outside touches from
        // closing it, so only the button dismisses it.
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
     * Registers the receiver for the platform CONNECTIVITY_ACTION broadcast. Both version branches
     * register the same filter.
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
        // Uses the field rather than the banner argument. The two are the same view, because only
        // topBannerAd is given this listener.
        topBannerAd.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before setUpViews, or its view lookups would return null.
        setContentView(R.layout.activity_favorite);
        setUpViews();
    }

    @Override
    protected void onDestroy() {
        // Destroy the Interstitial
        interstitialAd.destroy();
        // only created once the favorites request succeeded
        if (adRecyclerAdapter != null) {
            adRecyclerAdapter.destroy();
        }
        // interstitialAd and topBannerAd are created unconditionally in setUpViews, so they need
        // no null check here, unlike the adapter.
        topBannerAd.destroy();

        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Load the next Interstitial
        interstitialAd.load();
        // Opens the player with the id and page type that playVideo saved, marking the caller as
        // Favorite. finish then removes this screen from the back stack.
        Intent i = new Intent(this, PlayVideoActivity.class);
        i.putExtra("current_video_id", currentVideoId);
        i.putExtra("page_type", pageType);
        i.putExtra("calling_activity", "Favorite");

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
     * The home item is the up arrow enabled in setUpViews and behaves as a back press. Any other
     * item falls through to the default handling.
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
        // The MoPub SDK's lifecycle hooks are forwarded from onPause, onResume and onStop so it
        // follows this activity's state.
        MoPub.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connectivity listener is set on each resume, so VolleyQueue points at whichever
        // screen was resumed most recently.
        MoPub.onResume(this);

        // register connection status listener
        VolleyQueue.getInstance().setConnectivityListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    ///////////////////////////////////////////// API -> Load Favorites \\\\\\\\\\\\\\\\\\\\\\\\\\\\

    public void loadFavorites() {
        // The request sends no body. It is identified only by the headers built in getHeaders
        // below.
        String URL = ApiConfig.baseUrl + "favorites/getFavorites.php";
        StringRequest strReq = new StringRequest(Request.Method.POST, URL,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("JSON response-get fav", response);
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String success = jObj.getString("success");
                            // Any value other than the string true skips parsing and adapter setup
                            // entirely. The placeholder check below then sees the list unchanged.
                            if (success.equals("true")) {
                                JSONArray videosListJson = jObj.getJSONArray("videos_list");
                                // A missing key in any entry throws JSONException, which ends the
                                // loop and skips adapter setup and the placeholder update. Entries
                                // added before the bad one stay in videoList.
                                for (int j = 0; j < videosListJson.length(); j++) {
                                    JSONObject videoJson = videosListJson.getJSONObject(j);

                                    VideoItem video = new VideoItem(videoJson.getString("video_id"),
                                            videoJson.getString("time_elapsed"), StringEscapeUtils.unescapeJava(videoJson.getString("title")),
                                            StringEscapeUtils.unescapeJava(videoJson.getString("short_description")), videoJson.getString("thumbnail_medium"),
                                            StringEscapeUtils.unescapeJava(videoJson.getString("channel_name")),
                                            videoJson.getString("duration"), videoJson.getString("views"));
                                    videoList.add(video);
                                }
                                // The plain adapter is created first because the ad wrapper below
                                // needs it as its inner adapter.
                                videoAdapter = new VideoAdapter(FavoriteActivity.this, "favorites", playListener, videoList);
                                recyclerView.setAdapter(videoAdapter);

                                /////////////////////// ADS \\\\\\\\\\\\\\\\\\\\\\\\\\\\\\\
                                // MoPub native Ads
                                adRecyclerAdapter = new MoPubRecyclerAdapter(FavoriteActivity.this, videoAdapter,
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

                                // With both renderers registered, ads from either source can be
                                // drawn with their own layout, native_ad_layout_fb or
                                // native_ad_layout.
                                adRecyclerAdapter.registerAdRenderer(facebookAdRenderer);
                                adRecyclerAdapter.registerAdRenderer(moPubAdRenderer);

                                // Replaces the plain adapter with the wrapper, so the list shows
                                // video rows from videoAdapter plus ad rows. Ads are requested
                                // only after the wrapper is attached.
                                recyclerView.setAdapter(adRecyclerAdapter);
                                adRecyclerAdapter.loadAds(getString(R.string.mopub_native_ad_id));

                            }
                            // Example: success true with an empty videos_list leaves the size at
                            // 0, so the placeholder appears. An unsuccessful response with no
                            // earlier entries gives the same result.
                            if (videoList.size() == 0) {
                                placeholderView.setVisibility(View.VISIBLE);
                            } else {
                                placeholderView.setVisibility(View.GONE);
                            }

                        } catch (JSONException e) {
                            // Malformed JSON is only printed, and the list and placeholder keep
                            // their current state.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP errors are only logged. The list stays empty and nothing
                // retries.
                VolleyLog.d("error", "Error: " + error.getMessage());
            }
        }) {

            // Sends the reference id, token and key from ApiConfig as HTTP headers with every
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
        // Added to the shared VolleyQueue. The success or error listener above runs when the
        // response comes back.
        VolleyQueue.getInstance().addToRequestQueue(strReq);
    }


    /**
     * Connection changes reported through the listener set in onResume do not change this screen.
     */
    @Override
    public void onConnectionChanged(boolean isConnected) {
    }


    /**
     * Reads the connection state at the moment of the tap. If connected and an interstitial is
     * ready, the ad is shown and playback starts from onInterstitialDismissed. Otherwise the
     * player opens at once.
     */
    @Override
    public void playVideo(String videoId, String pageType) {
        // Check connectivity
        boolean isConnected = ConnectivityReceiver.isConnected();
        // Stored before branching so that the dismissal callback can build the same intent later.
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
                i.putExtra("calling_activity", "Favorite");

                startActivity(i);
                finish();
            }
        } else {
            // An offline tap only shows the dialog. The stored video stays in the fields, and
            // nothing reopens it automatically.
            noInternetDialog.show();
            // getButton returns the button only once show has built the dialog's views, so the
            // text size must be set after show.
            noInternetDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(14);
        }
    }
}
