/*
 * Shows one video in an embedded YouTube player next to its title, views, publish date,
 * description, channel and tags, and lets the user share it or toggle it as a favorite. Setup
 * reads a video id and page type from the launching intent. The page type decides where the
 * details come from: a server request through loadVideo in mode 0 or 1, or a serialized VideoItem
 * extra. Every server call is a Volley POST with the same three auth headers, and its JSON answer
 * is judged by comparing the "success" field to the string "true". Leaving the screen may first
 * show a MoPub interstitial, and the destination is stored in CallingActivity for the dismissal
 * callback.
 */
package com.ixmevel.khmersongsmusic.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.model.VideoItem;
import com.ixmevel.khmersongsmusic.utils.ApiConfig;
import com.ixmevel.khmersongsmusic.utils.FontUtils;
import com.ixmevel.khmersongsmusic.utils.VolleyQueue;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.HashMap;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayVideoActivity extends AppCompatActivity implements
        YouTubePlayer.OnInitializedListener, View.OnClickListener, MoPubInterstitial.InterstitialAdListener {

    /**
     * Looked up from the layout in setupViews; getYouTubePlayer hands it out as a Provider so the
     * player can be initialized again after a restore or a recovery dialog.
     */
    YouTubePlayerSupportFragment youTubeFragment;
    /**
     * Released and set to null in onPause, onStop, onSaveInstanceState and onBackPressed; each
     * release is null-guarded, so repeated teardown in the same lifecycle is harmless.
     */
    YouTubePlayer youTubePlayer;
    /**
     * Assigned only in bindVideoDetails, from the intent extra of a search launch.
     */
    VideoItem videoDetails;
    private TextView titleView, viewsView, publishDateView, descriptionView, channelView, tagsView, shareIcon, favIcon;
    private LinearLayout addFavLayout, shareLayout;
    /**
     * Both are filled from intent extras in setupViews; videoId goes into every request URL and
     * the share text, while pageType picks the details source and the normal-play query.
     */
    private String videoId = "", pageType = "";
    /**
     * 0 means not in favorites and 1 means in favorites; only 0 and 1 are ever assigned, and only
     * a successful server answer changes the value, so a failed toggle leaves the icon and state
     * as they were.
     */
    private int favState = 0;
    private RelativeLayout nonDraggableLayout;

    /**
     * Loaded in setupViews, loaded again after a failure or a dismissal, and destroyed in
     * onDestroy.
     */
    private MoPubInterstitial interstitialAd;

    /**
     * Destination after the ad: "Favorite", "History" or "Home". onBackPressed writes it and
     * onInterstitialDismissed reads it; any other value makes the dismissal callback do nothing.
     */
    private String CallingActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        // Must follow setContentView, because setupViews finds every view by id in the inflated
        // layout.
        setupViews();

    }

    private void setupViews() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_play_video);
        // Makes the toolbar the action bar, so its up arrow arrives in onOptionsItemSelected as
        // android.R.id.home and is routed to onBackPressed.
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.videoplay));
        }

        //Initialise Fragments and Non Draggable Layout
        youTubeFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(
                R.id.youtubeSupportFragment);
        // Initialization is asynchronous; the result comes back to this activity through
        // onInitializationSuccess or onInitializationFailure.
        youTubeFragment.initialize(
                "YOUR_YOUTUBE_API_KEY", this);

        nonDraggableLayout = (RelativeLayout) findViewById(R.id.nondraggable_view);
        nonDraggableLayout.setVisibility(View.VISIBLE);

        addFavLayout = (LinearLayout) findViewById(R.id.lin_add_fav_layout);
        shareIcon = (TextView) findViewById(R.id.txt_fa_icon_share);
        shareLayout = (LinearLayout) findViewById(R.id.txt_fa_icon_share_layout);
        favIcon = (TextView) findViewById(R.id.txt_fa_icon_addfav);
        // Both icon views use the same icon font from assets, so the glyph characters in their
        // text render as icons, and their text color shows the favorite state.
        shareIcon.setTypeface(FontUtils.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        favIcon.setTypeface(FontUtils.getTypeface(this, "fonts/fontawesome-webfont.ttf"));
        // Setup Textviews to represent essential video information.
        titleView = (TextView) findViewById(R.id.txtVideoTitle);
        viewsView = (TextView) findViewById(R.id.txtVideoViews);
        publishDateView = (TextView) findViewById(R.id.txtVideoPublishDate);
        channelView = (TextView) findViewById(R.id.txtChannelName);
        descriptionView = (TextView) findViewById(R.id.txtVideoDescription);
        tagsView = (TextView) findViewById(R.id.txtVideoTags1);

        // getExtras() must not be null and both keys are expected; if page_type is absent,
        // pageType becomes null and the equals calls below throw.
        videoId = getIntent().getExtras().getString("current_video_id");
        pageType = getIntent().getExtras().getString("page_type");

        // The three configured pages use the normal endpoint with the page in the query. A
        // "search" launch carries full details in the intent, so no request is made. Any other
        // value uses the interacted endpoint; for example, pageType "history" leads to
        // loadVideo(1).
        if (pageType.equals(ApiConfig.primaryPage)
                || pageType.equals(ApiConfig.secondaryPage)
                || pageType.equals(ApiConfig.tertiaryPage)) {
            loadVideo(0);
        } else if (pageType.equals("search")) {
            bindVideoDetails();
        } else {
            loadVideo(1);
        }

        // The ad starts loading now so that it may be ready by the time the user navigates back.
        interstitialAd = new MoPubInterstitial(this, getString(R.string.mopub_interstitial_ad_id));
        interstitialAd.setInterstitialAdListener(this);
        interstitialAd.load();

        // The history and favorite requests are queued independently of the details request, so
        // their responses can arrive in any order.
        addToHistory();

        // Sets the starting favState and icon color from the server; until its response arrives,
        // favState stays 0 and a tap would try to add.
        checkFavorite();

        // Listeners are attached last, after every view they touch has been looked up.
        shareLayout.setOnClickListener(this);
        addFavLayout.setOnClickListener(this);
    }

    /**
     * Builds a plain-text message holding a short video link and a store link, and opens a chooser
     * only if some app handles ACTION_SEND; otherwise nothing happens.
     */
    private void shareVideo() {
        // Calling onPause directly releases the player and pauses MoPub before the chooser takes
        // the screen.
        onPause();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, "http://youtu.be/" + videoId + " - Shared via " + getString(R.string.app_name) + " App\nDownload from Google Play: https://play.google.com/store/apps/details?id=com.ixmevel.khmersongsmusic");
        shareIntent.setType("text/plain");
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
    }

    /**
     * Sends the video id in the query string with no body. On a "true" success it sets favState to
     * 0 and returns the icon to the default tab text color; any other answer, a parse error or a
     * network error leaves the state unchanged.
     */
    public void removeFromFavorites() {
        String url = ApiConfig.baseUrl + "favorites/removeFromFavorites.php?video_id=" + videoId;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("JSON resp-remov frm fav", response);
                try {
                    JSONObject object = new JSONObject(response);
                    // getString throws JSONException when "success" is missing; the catch below
                    // only prints it.
                    if (object.getString("success").equals("true")) {
                        favState = 0;
                        favIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.tab_indicator_text));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("error", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();
                params.put("android_ref_id", ApiConfig.androidRefId);
                params.put("token", ApiConfig.token);
                params.put("secret_key", ApiConfig.secretKey);
                return params;
            }
        };

        // Adding request to request queue
        VolleyQueue.getInstance().addToRequestQueue(strReq);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
                                    final Intent data) {
        // Request code 1 matches the one passed to getErrorDialog in onInitializationFailure, so
        // coming back from the recovery dialog retries player initialization.
        if (requestCode == 1)
            getYouTubePlayer().initialize(
                    "YOUR_YOUTUBE_API_KEY", this);
    }

    @Override
    public void onBackPressed() {
        // This local shadows the field of the same name; a missing calling_activity extra leaves
        // it null, and the equals calls below then throw.
        String CallingActivity = getIntent().getExtras().getString("calling_activity");

        // The player is released before any ad or navigation, so playback stops even when the
        // interstitial covers the screen.
        if (youTubePlayer != null) youTubePlayer.release();
        youTubePlayer = null;

        if (CallingActivity.equals("Favorite")) {
            // When the ad is ready it is shown, and onInterstitialDismissed later starts
            // FavoriteActivity; when it isn't, navigation happens here at once.
            if (interstitialAd.isReady()) {
                interstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
                startActivity(new Intent(this, FavoriteActivity.class));
                finish();
            }
            // Stored so that onInterstitialDismissed sends the user to the same list.
            this.CallingActivity = "Favorite";
        } else if (CallingActivity.equals("History")) {
            if (interstitialAd.isReady()) {
                interstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
                startActivity(new Intent(this, HistoryActivity.class));
                finish();
            }
            this.CallingActivity = "History";
        } else {
            // Here default back handling runs before the ad, unlike the two branches above where
            // navigation waits for dismissal.
            super.onBackPressed();
            if (interstitialAd.isReady()) {
                interstitialAd.show();
            } else {
                Log.d("TAG", "The interstitial wasn't loaded yet.");
            }
            this.CallingActivity = "Home";
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.lin_add_fav_layout:
                // The two branches cover both values favState can take, so each tap either adds or
                // removes.
                if (favState == 0) { //IF ITS NOT IN FAV, ADD
                    addToFavorites();
                } else if (favState == 1) { //IF ITS IN FAV, REMOVE
                    removeFromFavorites();
                }
                break;
            case R.id.txt_fa_icon_share_layout: //Share
                shareVideo();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The interstitial is destroyed before super.onDestroy so that its resources are freed
        // while the activity still exists.
        interstitialAd.destroy();
        super.onDestroy();
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // Each failure requests a fresh load at once, so the ad may be ready for a later back
        // press.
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
        // Reloads the ad and then finishes the navigation that onBackPressed put off.
        if (CallingActivity.equals("Favorite")) {
            interstitialAd.load();
            startActivity(new Intent(this, FavoriteActivity.class));
            finish();
        } else if (CallingActivity.equals("History")) {
            interstitialAd.load();
            startActivity(new Intent(this, HistoryActivity.class));
            finish();
        } else if (CallingActivity.equals("Home")) {
            interstitialAd.load();
            // Calls the superclass directly so that this class's onBackPressed does not run again
            // and show another ad.
            super.onBackPressed();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow follows the same ad-and-navigation path as the hardware
                // back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // The player is released before super.onPause, so no playback continues while the activity
        // is in the background.
        if (youTubePlayer != null) youTubePlayer.release();
        youTubePlayer = null;
        super.onPause();
        // MoPub expects lifecycle forwarding; this call pairs with MoPub.onResume in onResume and
        // MoPub.onStop in onStop.
        MoPub.onPause(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Initializes the player again through the fragment, because onSaveInstanceState released
        // it; a successful result comes back through onInitializationSuccess.
        getYouTubePlayer().initialize(
                "YOUR_YOUTUBE_API_KEY", this);
        if (youTubePlayer != null) {
            youTubePlayer.loadVideo(videoId);
        }
        // Queues an empty message for messageHandler one second later, the same as after a fresh
        // initialization.
        messageHandler.sendEmptyMessageDelayed(0, 1000);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The player is released before state is saved, so a restored activity starts from a new
        // initialization.
        if (youTubePlayer != null) youTubePlayer.release();
        youTubePlayer = null;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        if (youTubePlayer != null) youTubePlayer.release();
        youTubePlayer = null;
        super.onStop();
        MoPub.onStop(this);
    }


    //Store VideoID at addFavVideo Click
    public void addToFavorites() {
        // Mirror of removeFromFavorites: a "true" success sets favState to 1 and turns the icon
        // red.
        String url = ApiConfig.baseUrl + "favorites/addToFavorites.php?video_id=" + videoId;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("JSON resp-add to fav", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("success").equals("true")) {
                        favState = 1;
                        favIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("error", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();
                params.put("android_ref_id", ApiConfig.androidRefId);
                params.put("token", ApiConfig.token);
                params.put("secret_key", ApiConfig.secretKey);
                return params;
            }
        };

        // Adding request to request queue
        VolleyQueue.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Records the view on the server; a success is only logged, and nothing on screen depends on
     * the response.
     */
    public void addToHistory() {
        String url = ApiConfig.baseUrl + "history/addToViewedHistory.php?video_id=" + videoId;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("JSON resp-add history", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("success").equals("true")) {
                        Log.d("Success", "Added to History");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("error", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();
                params.put("android_ref_id", ApiConfig.androidRefId);
                params.put("token", ApiConfig.token);
                params.put("secret_key", ApiConfig.secretKey);
                return params;
            }
        };

        // Adding request to request queue
        VolleyQueue.getInstance().addToRequestQueue(strReq);
    }

    /**
     * A "true" success means the video is already a favorite; any other parsed answer resets
     * favState to 0. Parse or network errors keep the previous state.
     */
    public void checkFavorite() {
        String url = ApiConfig.baseUrl + "favorites/checkInFavorites.php?video_id=" + videoId;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("JSON resp-check in fav", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("success").equals("true")) { //IF ITS IN FAV, REMOVE
                        favState = 1;
                        favIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.red));
                    } else { //IF ITS NOT IN FAV, ADD
                        favState = 0;
                        favIcon.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.tab_indicator_text));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("error", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();
                params.put("android_ref_id", ApiConfig.androidRefId);
                params.put("token", ApiConfig.token);
                params.put("secret_key", ApiConfig.secretKey);
                return params;
            }
        };

        // Adding request to request queue
        VolleyQueue.getInstance().addToRequestQueue(strReq);
    }

    protected YouTubePlayer.Provider getYouTubePlayer() {
        // The fragment itself is the Provider, so callers can initialize the player without
        // knowing the fragment type.
        return youTubeFragment;
    }

    /**
     * Requires the video_details extra. Unlike loadVideo, it shows the VideoItem values as they
     * are, with no unescaping and no "views" or "Published" text added.
     */
    public void bindVideoDetails() {
        videoDetails = (VideoItem) getIntent().getSerializableExtra("video_details");
        // Bind video details with the views
        titleView.setText(videoDetails.getTitle());
        viewsView.setText(videoDetails.getViews());
        publishDateView.setText(videoDetails.getTimeElapsed());
        descriptionView.setText(videoDetails.getLongDescription());
        channelView.setText(videoDetails.getChannelName());
        tagsView.setText(videoDetails.getTags());
    }

    /**
     * Mode 0 calls the normal endpoint with the page and video id; mode 1 calls the interacted
     * endpoint with only the video id. Any other value leaves url empty.
     */
    public void loadVideo(int choice) { //0 - NORMAL   1 - INTERACTED
        String url = "";

        if (choice == 0) {
            url = ApiConfig.baseUrl + "playVideo/playVideoNormal.php?page=" + pageType + "&video_id=" + videoId;
        } else if (choice == 1) {
            url = ApiConfig.baseUrl + "playVideo/playVideoInteracted.php?video_id=" + videoId;
        }
        Log.d("play vid url", url);
        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("JSON response-show vid", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getString("success").equals("true")) {
                        JSONObject jsonObject = object.getJSONObject("video_info");
                        if ((null != jsonObject)) {

                            // unescapeJava turns Java-style escapes in the server text, such as
                            // backslash-u sequences, into real characters before display.
                            String title = StringEscapeUtils.unescapeJava(jsonObject.getString("title"));
                            // For example, a "views" value of 1200 is shown as "1200 views".
                            String views = jsonObject.getString("views") + " views";
                            String publishedDate = "Published " + jsonObject.getString("time_elapsed");
                            String description = StringEscapeUtils.unescapeJava(jsonObject.getString("long_description"));
                            String channelName = StringEscapeUtils.unescapeJava(jsonObject.getString("channel_name"));
                            // Tags arrive as one comma-separated string and are joined again with
                            // " , ": "a,b,c" becomes "a , b , c". An empty string splits into one
                            // empty element and shows as "".
                            String[] arrOfStr = StringEscapeUtils.unescapeJava(jsonObject.getString("tags")).split(",");
                            StringBuilder stringBuilder = new StringBuilder();
                            for (int j = 0; j < arrOfStr.length; j++) {
                                stringBuilder.append(arrOfStr[j]);
                                if (j != arrOfStr.length - 1) {
                                    stringBuilder.append(" , ");
                                }
                            }
                            String tags = stringBuilder.toString();

                            // Views are filled only when success is "true" and video_info parses;
                            // otherwise they keep their layout text.
                            titleView.setText(title);
                            viewsView.setText(views);
                            publishDateView.setText(publishedDate);
                            descriptionView.setText(description);
                            channelView.setText(channelName);
                            tagsView.setText(tags);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("error", "Error: " + error.getMessage());
            }
        }) {
            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<>();
                params.put("android_ref_id", ApiConfig.androidRefId);
                params.put("token", ApiConfig.token);
                params.put("secret_key", ApiConfig.secretKey);
                return params;
            }
        };

        // Adding request to request queue
        VolleyQueue.getInstance().addToRequestQueue(strReq);

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                        YouTubePlayer player, boolean wasRestored) {
        // Start buffering
        if (!wasRestored) {
            if (player != null) player.loadVideo(videoId);
            messageHandler.sendEmptyMessageDelayed(0, 1000);
        }

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult error) {
        // Recoverable errors show the library's dialog with request code 1, which onActivityResult
        // handles. Other errors show a long toast built from the player_error format string.
        if (error.isUserRecoverableError()) {
            error.getErrorDialog(this, 1).show();
        } else {

            String errorMessage = String.format(
                    getString(R.string.player_error), error.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the empty what=0 messages sent one second after a video load; its handler only
     * calls the default implementation.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };
}
