/*
 * Shows video search results for a query passed in the launching intent, fetched with a Volley
 * POST request and listed in a RecyclerView through VideoAdapter, which is wrapped by a MoPub
 * native-ad adapter. onCreate calls initViews, which reads the query, starts the request, loads
 * the banner and interstitial ads, registers the connectivity receiver and builds the offline
 * dialog ahead of time. The response callback turns each JSON video into a VideoItem, appends it
 * to videoItems and installs the adapters. Tapping a video stores the selection in fields. It then
 * shows a ready interstitial, whose dismissal opens PlayVideoActivity with those fields, or opens
 * the player directly; when offline it shows the dialog instead.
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
import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.utils.ApiConfig;
import com.ixmevel.khmersongsmusic.utils.ConnectivityReceiver;
import com.ixmevel.khmersongsmusic.utils.VideoClickListener;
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends AppCompatActivity implements VideoClickListener,
        ConnectivityReceiver.ConnectivityListener, MoPubView.BannerAdListener, MoPubInterstitial.InterstitialAdListener {

    private VideoClickListener videoClickListener;
    VideoAdapter videoAdapter;
    String query;
    RecyclerView recyclerView;
    TextView placeholderView;

    /**
     * Stays null until a successful response has been parsed, which is why onDestroy checks it
     * before destroying it.
     */
    MoPubRecyclerAdapter adRecyclerAdapter;

    /**
     * Backing list handed to VideoAdapter. The response callback appends to it without clearing,
     * so a second call to loadSearchResults would add the new results after the old ones.
     */
    private List<Object> videoItems = new ArrayList<>();

    private MoPubView bannerAdView;

    private MoPubInterstitial interstitialAd;
    /**
     * This field and the two below hold the last tapped video between onVideoSelected and
     * onInterstitialDismissed, so the player can still be opened after the ad closes.
     */
    private String currentVideoId;
    private String pageType;
    private VideoItem videoDetails;
    /**
     * Built once in initViews and shown from onVideoSelected whenever the device reports no
     * connection.
     */
    AlertDialog internetAlertDialog;
    private BroadcastReceiver connectivityReceiver;

    private void initViews() {

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_searchresult);
        setSupportActionBar(toolbar);

        if(getSupportActionBar()!=null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.search_results));
        }

        // The launching intent must carry extras; otherwise getExtras() returns null and this line
        // throws before any view or ad is set up.
        query = getIntent().getExtras().getString("query");

        recyclerView = (RecyclerView) findViewById(R.id.searchresult_videos_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));


        RelativeLayout swipeRefreshLayout = (RelativeLayout) findViewById(R.id.swipeRefreshLayout_searchresult);

        // Kept as a field so the anonymous response listener can pass this activity to
        // VideoAdapter as the click target.
        videoClickListener = this;

        placeholderView = (TextView) findViewById(R.id.searchres_placeholder);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }
        });


        //try and catch is mandatory for url
        try {
            // Only queues the request and returns. The list, adapters and placeholder are filled
            // in later, when the response callback runs.
            loadSearchResults(query);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        //Mopub Ad
        bannerAdView = (MoPubView) findViewById(R.id.adView_searchres_top);
        // The banner stays hidden until onBannerLoaded makes it visible, so a failed load leaves
        // no empty space.
        bannerAdView.setAdUnitId(getString(R.string.mopub_banner_ad_id));
        bannerAdView.setBannerAdListener(this);
        bannerAdView.loadAd();

        // The interstitial is loaded here so it may already be ready by the time a video is
        // tapped. The failure and dismissal callbacks reload it.
        interstitialAd = new MoPubInterstitial(this, getString(R.string.mopub_interstitial_ad_id));
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.load();


        //listen for connectivity changes
        connectivityReceiver = new ConnectivityReceiver();
        registerConnectivityReceiver();

        // The dialog is created now and only shown later. Its buttons exist only after show(),
        // which is why onVideoSelected styles the positive button after calling show().
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_Sphinx_Dialog_Alert);

        TextView customTitleTextView = new TextView(this);
        customTitleTextView.setText(R.string.alert_title);
        customTitleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        customTitleTextView.setTextSize(22);
        customTitleTextView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        customTitleTextView.setTextColor(getResources().getColor(R.color.colorAccent));

        // Not cancelable, so the user must press the button to dismiss it. The button's listener
        // is empty, so pressing it only closes the dialog.
        alertDialogBuilder.setMessage("Please connect to the Internet to proceed to the App")
                .setCustomTitle(customTitleTextView)
                .setCancelable(false)
                .setPositiveButton("Yes! I am now connected to the internet", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        internetAlertDialog = alertDialogBuilder.create();
    }

    private void registerConnectivityReceiver() {

        // Both version branches register the same receiver for CONNECTIVITY_ACTION, so it is
        // registered exactly once on any SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void loadSearchResults(String query) throws MalformedURLException {

        // escapeJava turns quotes, backslashes and non-ASCII characters into Java escape sequences
        // such as backslash-u codes before the term goes into the query string.
        query = ApiConfig.baseUrl + "search/getSearchResults.php?search_term=" + StringEscapeUtils.escapeJava(query);
        // Replaces every space in the whole URL string with '+'. For example, the term "khmer
        // song" becomes "...search_term=khmer+song".
        query = query.replaceAll(" ", "+");

        // Building a URL object is what can throw MalformedURLException, for instance if the base
        // URL has no valid protocol. initViews catches that and only prints it.
        URL url = new URL(query);

        String url_string = url.toString();

        Log.d("Search res url", url_string);

        // POST to a URL that carries the term in its query string. The credential headers are
        // added by the getHeaders override at the end of this request.
        StringRequest searchResRequest = new StringRequest(Request.Method.POST, url_string,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("JSON response-srch res", response);

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // If "success" is missing, getString throws JSONException. The catch
                            // below then skips both the list update and the placeholder update.
                            String success = jObj.getString("success");

                            if (success.equals("true")) {
                                JSONArray jArray = jObj.getJSONArray("videos_list");

                                // Any missing field in a video object throws JSONException and
                                // stops the loop, so videos parsed before it stay in videoItems
                                // but no adapter is installed.
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject jObject = jArray.getJSONObject(i);

                                    // Tags arrive as one comma-separated string. They are
                                    // unescaped, split, then joined with " , ", so "a,b,c" becomes
                                    // "a , b , c".
                                    String[] tags = StringEscapeUtils.unescapeJava(jObject.getString("tags")).split(",");
                                    StringBuilder sb = new StringBuilder();

                                    for (int j = 0; j < tags.length; j++) {
                                        sb.append(tags[j]);

                                        if (j != tags.length - 1)
                                            sb.append(" , ");
                                    }
                                    String tagDesFormatted = sb.toString();

                                    // The ten constructor arguments are positional, so their order
                                    // must match the VideoItem constructor. Only the text fields
                                    // are unescaped; IDs, counts, thumbnails and durations are
                                    // passed as received.
                                    VideoItem videoItem = new VideoItem(
                                            jObject.getString("video_id"),
                                            jObject.getString("time_elapsed"),
                                            StringEscapeUtils.unescapeJava(jObject.getString("title")),
                                            StringEscapeUtils.unescapeJava(jObject.getString("short_description")),
                                            jObject.getString("thumbnail_medium"),
                                            StringEscapeUtils.unescapeJava(jObject.getString("channel_name")),
                                            jObject.getString("duration"),
                                            jObject.getString("views"),
                                            StringEscapeUtils.unescapeJava(jObject.getString("long_description")),
                                            tagDesFormatted
                                    );

                                    videoItems.add(videoItem);
                                }

                                videoAdapter = new VideoAdapter(SearchResultsActivity.this, "search", videoClickListener, videoItems);
                                recyclerView.setAdapter(videoAdapter);

                                adRecyclerAdapter =
                                        new MoPubRecyclerAdapter(
                                                SearchResultsActivity.this, // context
                                                videoAdapter, new MoPubNativeAdPositioning.MoPubServerPositioning());

                                // Binds MoPub's own native ads to native_ad_layout. The Facebook
                                // binder below maps the same title, text and call-to-action IDs
                                // onto native_ad_layout_fb.
                                final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(
                                        new ViewBinder.Builder(R.layout.native_ad_layout)
                                                .titleId(R.id.native_title)
                                                .textId(R.id.native_text)
                                                .mainImageId(R.id.native_main_image)
                                                .iconImageId(R.id.native_icon_image)
                                                .callToActionId(R.id.native_cta)
                                                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                                .build());

                                final FacebookAdRenderer.FacebookViewBinder adViewBinder = new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_layout_fb)
                                        .advertiserNameId(R.id.native_title)
                                        .textId(R.id.native_text)
                                        .mediaViewId(R.id.native_media_view)
                                        .adIconViewId(R.id.native_icon)
                                        .callToActionId(R.id.native_cta)
                                        .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_layout)
                                        .build();

                                final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(adViewBinder);

                                // Both renderers are registered before loadAds so that native ads
                                // from either source have a layout to render into.
                                adRecyclerAdapter.registerAdRenderer(facebookAdRenderer);
                                adRecyclerAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
                                recyclerView.setAdapter(adRecyclerAdapter);

                                adRecyclerAdapter.loadAds(getString(R.string.mopub_native_ad_id));
                            }

                            // Runs for every parsed response, including one whose "success" is not
                            // "true", in which case an empty list shows the placeholder.
                            if (videoItems.size() == 0)
                                placeholderView.setVisibility(View.VISIBLE);
                            else
                                placeholderView.setVisibility(View.GONE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("error", "Error: " + error.getMessage());
            }
        }
        ) {

            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Sends the reference ID, token and key held in ApiConfig as headers on every
                // search request.
                headers.put("android_ref_id", ApiConfig.androidRefId);
                headers.put("token", ApiConfig.token);
                headers.put("secret_key", ApiConfig.secretKey);
                return headers;
            }
        };

        // Volley delivers both the response and error callbacks on the main thread, so the
        // callbacks above can touch views directly.
        VolleyQueue.getInstance().addToRequestQueue(searchResRequest);
    }

    @Override
    public void onBackPressed() {
        // Back opens a new SearchVideoActivity and finishes this one, instead of returning to
        // whatever was below it in the back stack. The toolbar's up button takes the same path.
        Intent intent = new Intent(SearchResultsActivity.this, SearchVideoActivity.class);
        startActivity(intent);
        finish();
        return;
    }

    @Override
    public void onConnectionChanged(boolean connected) {
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        bannerAdView.setVisibility(View.VISIBLE);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_results);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // All three ad objects are released before the activity goes away.
        interstitialAd.destroy();
        // the ad adapter only exists once a search response has been shown
        if (adRecyclerAdapter != null)
            adRecyclerAdapter.destroy();
        bannerAdView.destroy();

        super.onDestroy();

        unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        // Registers this activity with the VolleyQueue singleton on every resume.
        // onConnectionChanged is empty, so the registration has no visible effect here.
        VolleyQueue.getInstance().setConnectivityListener(SearchResultsActivity.this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // Retries the load after each failure, so a later tap may find an ad ready.
        interstitialAd.load();
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Loads the next interstitial first, then opens the player with the selection saved by
        // onVideoSelected. Without those saved fields, the intent would carry nulls.
        interstitialAd.load();
        Intent intent = new Intent(SearchResultsActivity.this, PlayVideoActivity.class);
        intent.putExtra("current_video_id", currentVideoId);
        intent.putExtra("page_type", pageType);
        // Tells the player which screen opened it.
        intent.putExtra("calling_activity", "Search Results");
        intent.putExtra("video_details", videoDetails);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onVideoSelected(String currentVideoId, String pageType, VideoItem videoDetails) {

        // The connection check runs before any ad logic, so offline taps never show an
        // interstitial or open the player.
        boolean connected = ConnectivityReceiver.isConnected();

        this.currentVideoId = currentVideoId;
        this.pageType = pageType;
        this.videoDetails = videoDetails;

        if (connected) {
            // With a ready ad, the player is opened only after the ad is dismissed. Otherwise the
            // player opens at once with the same four extras.
            if (interstitialAd.isReady()) {
                interstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
                Intent intent = new Intent(SearchResultsActivity.this, PlayVideoActivity.class);
                intent.putExtra("current_video_id", currentVideoId);
                intent.putExtra("page_type", pageType);
                intent.putExtra("calling_activity", "Search Results");
                intent.putExtra("video_details", videoDetails);
                startActivity(intent);
            }
        } else {
            internetAlertDialog.show();
            // getButton returns the button only after the dialog has been shown, so this call must
            // stay after show().
            TextView positiveButton = internetAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextSize(14);
        }
    }
}
