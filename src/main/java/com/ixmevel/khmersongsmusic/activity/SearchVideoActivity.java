/*
 * Shows a list of past search terms fetched from the server and lets the user search for videos. A
 * search can come from the toolbar SearchView or through the QuerySubmitListener handed to
 * SearchTermAdapter, which calls onQuerySubmitted. onCreate does the setup: it requests the term
 * list, loads a banner and an interstitial ad, registers a connectivity receiver and builds the
 * no-Internet dialog. Each submitted query is sent to the server's search history and, when
 * online, opens SearchResultsActivity with the query as the "query" extra, then finishes this
 * screen. On the listener path a ready interstitial delays that navigation until the ad is
 * dismissed, so the query is kept in a field between the two callbacks.
 */
package com.ixmevel.khmersongsmusic.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.codemybrainsout.ratingdialog.RatingDialog;

import com.ixmevel.khmersongsmusic.adapter.SearchTermAdapter;
import com.ixmevel.khmersongsmusic.model.SearchTerm;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.utils.ApiConfig;
import com.ixmevel.khmersongsmusic.utils.ConnectivityReceiver;
import com.ixmevel.khmersongsmusic.utils.QuerySubmitListener;
import com.ixmevel.khmersongsmusic.utils.VolleyQueue;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for four roles: query submission from the term list, connectivity
 * changes, banner ad events and interstitial ad events; the interfaces require every callback,
 * which is why several below are empty.
 */
public class SearchVideoActivity extends AppCompatActivity implements QuerySubmitListener, ConnectivityReceiver.ConnectivityListener, MoPubView.BannerAdListener, MoPubInterstitial.InterstitialAdListener {
    RecyclerView searchRecyclerView;
    List<SearchTerm> searchTerms;
    SearchTermAdapter searchAdapter;
    /**
     * Holds this activity as a QuerySubmitListener; it is passed to each new SearchTermAdapter so
     * terms chosen in the list come back to onQuerySubmitted.
     */
    private QuerySubmitListener querySubmitListener;
    TextView placeholderView;
    /**
     * Set by onQuerySubmitted and read later by onInterstitialDismissed, which runs after the ad
     * closes and must still know what to search for; null until a term is submitted that way.
     */
    private String query;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Built in onCreate; every submit path that finds no connection shows this same instance.
     */
    AlertDialog noInternetDialog;

    private MoPubView bannerAd;
    private MoPubInterstitial interstitialAd;

    /**
     * Sent as the start and end parameters of getSearchedTerms.php; nothing in this class changes
     * them, so the request always asks for 1 to 50.
     */
    private int pageStart = 1;
    private int pageEnd = 50;


    /**
     * Registers the receiver for CONNECTIVITY_ACTION broadcasts; exactly one of the two version
     * checks matches, so it is registered once, matching the single unregisterReceiver call in
     * onDestroy.
     */
    private void registerConnectivityReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onConnectionChanged(boolean isConnected) {
        //dummy, not implemented
    }

    @Override
    public void onQuerySubmitted(String query) {
        // Reads the connection state at the moment of submission instead of tracking it, since
        // onConnectionChanged ignores updates.
        boolean isConnected = ConnectivityReceiver.isConnected();
        this.query = query;
        if (isConnected) {
            try {
                // The history request is only queued, not awaited; navigation below goes ahead
                // whether it later succeeds or fails, and a MalformedURLException just skips the
                // save.
                saveSearchTerm(query);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // When an ad is ready, navigation is handed to onInterstitialDismissed, which reads
            // the query field set above; otherwise the results screen opens at once.
            if (interstitialAd.isReady()) {
                interstitialAd.show();
            } else { // no interstitial ready, go straight to the results
                Log.d("TAG", "The interstitial wasn't loaded yet.");
                Intent intent = new Intent(this, SearchResultsActivity.class);
                intent.putExtra("query", query);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from the results does
                // not return here.
                finish();
            }
        } else {
            // getButton returns the button only after the dialog is shown, so the text size is
            // changed after show().
            noInternetDialog.show();
            //reduce font size for dialog box buttons
            noInternetDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(14);
        }
    }

    /**
     * Records a query in the server's search history. The term is Java-escaped, which turns
     * quotes, backslashes and non-ASCII characters into backslash escapes, and spaces then become
     * plus signs: "khmer love song" becomes search_term=khmer+love+song. The result is only
     * logged, so callers never learn whether it was stored.
     */
    public void saveSearchTerm(final String query) throws MalformedURLException {
        String url = ApiConfig.baseUrl + "search/addToSearchHistory.php?search_term="+StringEscapeUtils.escapeJava(query);
        url = url.replaceAll(" ", "+");
        // Parsing through URL makes a badly formed address throw MalformedURLException to the
        // caller before any request is queued.
        URL completeUrl = new URL(url);
        String finalUrl = completeUrl.toString();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, finalUrl
                , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("JSON res-add srch terms", response);
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing success key or an unparsable body throws JSONException, which the
                    // catch below only prints.
                    if (object.getString("success").equals("true")) {
                        Log.d("Success", "Added to search terms");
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
                headers.put("android_ref_id", ApiConfig.androidRefId);
                headers.put("token", ApiConfig.token);
                headers.put("secret_key", ApiConfig.secretKey);

                return headers;
            }
        };

        /* Add your Requests to the RequestQueue to execute */
        VolleyQueue.getInstance().addToRequestQueue(stringRequest);

    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        // The banner has successfully loaded.
        bannerAd.setVisibility(View.VISIBLE);
    }
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        //ad loaded; do something if needed
    }
    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        //do nothing
    }
    @Override
    public void onBannerClicked(MoPubView banner) {
        //ignore
    }
    @Override
    public void onBannerExpanded(MoPubView banner) {
        //ignore
    }
    @Override
    public void onBannerCollapsed(MoPubView banner) {
        //ignore
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_video);
        Toolbar toolbar = findViewById(R.id.toolbar_search);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        searchRecyclerView = findViewById(R.id.search_recyclerview);
        searchRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // The list is created empty before loadSearchTerms runs, because the response handler
        // appends to it.
        searchTerms = new ArrayList<>();
        placeholderView = findViewById(R.id.searchvid_placeholder);
        querySubmitListener = SearchVideoActivity.this;
        searchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // The response arrives later on the main thread, where it fills the list and sets the
        // placeholder.
        loadSearchTerms();
        // Import banner ad into activity
        bannerAd = findViewById(R.id.adView_search_top);
        bannerAd.setAdUnitId(getString(R.string.mopub_banner_ad_id));
        bannerAd.setBannerAdListener(SearchVideoActivity.this);
        bannerAd.loadAd();

        // Import interstitial ad into activity
        interstitialAd = new MoPubInterstitial(SearchVideoActivity.this, getString(R.string.mopub_interstitial_ad_id));
        interstitialAd.setInterstitialAdListener(SearchVideoActivity.this);
        // Loaded early so it can be ready by the time a term is submitted; a failed load is
        // retried in onInterstitialFailed.
        interstitialAd.load();

        connectivityReceiver = new ConnectivityReceiver();
        registerConnectivityReceiver();

        AlertDialog.Builder builder = new AlertDialog.Builder(SearchVideoActivity.this, R.style.Theme_Sphinx_Dialog_Alert);
        TextView title = new TextView(this);
        title.setText(R.string.alert_title);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(22);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        title.setTextColor(getResources().getColor(R.color.colorAccent));
        // Not cancelable, so Back or a tap outside cannot close it. The positive button's listener
        // is empty, so a tap only closes the dialog and does not recheck the connection.
        builder.setMessage("Please connect to the Internet to proceed to the App")
                .setCustomTitle(title)
                .setCancelable(false)
                .setPositiveButton("Yes! I am now connected to the internet", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        noInternetDialog = builder.create();
        //initialize in-app rating prompt
        RatingDialog.Builder ratingDialogBuilder = new RatingDialog.Builder(SearchVideoActivity.this);
        // session and threshold are passed to the rating library, which decides on each launch
        // whether the prompt actually appears; build().show() below runs on every onCreate.
        ratingDialogBuilder.session(2);
        ratingDialogBuilder.threshold(3.0F);
        ratingDialogBuilder.title("Show us your love with a rating");
        ratingDialogBuilder.titleTextColor(R.color.black);
        ratingDialogBuilder.positiveButtonText("Not right now");
        ratingDialogBuilder.negativeButtonText("I don't like you");
        ratingDialogBuilder.positiveButtonTextColor(R.color.grey_500);
        ratingDialogBuilder.negativeButtonTextColor(R.color.grey_500);
        ratingDialogBuilder.formTitle("Submit Feedback");
        ratingDialogBuilder.formHint("Tell us where we can improve");
        ratingDialogBuilder.formSubmitText("Submit");
        ratingDialogBuilder.formCancelText("Cancel");
        ratingDialogBuilder.ratingBarColor(R.color.yellow);
        ratingDialogBuilder.playstoreUrl("market://details?id=com.ixmevel.khmersongsmusic");
        ratingDialogBuilder.onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
            @Override
            public void onFormSubmitted(String feedback) {
                // Opens a mail composer with the typed feedback as its body. message/rfc822 asks
                // for apps that handle mail, and resolveActivity checks that one exists; without
                // one, the feedback is dropped.
                Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
                feedbackIntent.setType("message/rfc822");
                feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@apps.example"});
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Suggestions for Improvement");
                feedbackIntent.putExtra(Intent.EXTRA_TEXT, feedback);

                if (feedbackIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(feedbackIntent, "Send mail..."));
                }
            }
        });
        ratingDialogBuilder.build().show();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        // Associate searchable configuration with the SearchView
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Collapsing the search field closes the whole screen, so leaving search mode also leaves
        // this activity.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem arg0) {
                finish();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem arg0) {

                // The query listener is attached on each expansion and replaces any earlier one.
                searchView.setQueryHint(SearchVideoActivity.this.getResources().getString(R.string.search_hint));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Follows the same steps as onQuerySubmitted but skips the interstitial:
                        // typed queries go straight to the results screen.
                        boolean isConnected = ConnectivityReceiver.isConnected();
                        if (isConnected) {
                            try {
                                saveSearchTerm(query);
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(SearchVideoActivity.this, SearchResultsActivity.class);
                            intent.putExtra("query", query);
                            startActivity(intent);
                            finish();
                        } else {
                            noInternetDialog.show();
                            //reduce font size for dialog box buttons
                            noInternetDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(14);
                        }

                        // Returning true tells SearchView the submit was handled, so it does not
                        // run its own default search action.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Returning false leaves each keystroke to SearchView's default handling;
                        // typing does not filter the term list.
                        return false;
                    }
                });
                // Returning true lets the item expand.
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        // Both ad objects are destroyed while the activity is being torn down, and the receiver
        // registered in onCreate is unregistered.
        interstitialAd.destroy();
        bannerAd.destroy();
        super.onDestroy();
        unregisterReceiver(connectivityReceiver);
    }
    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        //ignore
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        //ignore
    }
    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        // Start loading a new ad.
        interstitialAd.load();
        Intent intent = new Intent(SearchVideoActivity.this, SearchResultsActivity.class);
        intent.putExtra("query", query);
        startActivity(intent);
        finish();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        // The interstitial has failed to load from the ad server.
        // Retry loading an ad.
        interstitialAd.load();

    }
    @Override
    protected void onPause() {
        super.onPause();
        // The ad SDK receives this activity's pause, resume and stop events through these static
        // calls.
        MoPub.onPause(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Open the search field right away
        menu.findItem(R.id.action_search).expandActionView();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MoPub.onResume(this);
        // Registers this activity with the queue singleton for connectivity updates;
        // onConnectionChanged ignores them.
        VolleyQueue.getInstance().setConnectivityListener(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    /**
     * Fetches saved terms with start=1&end=50 and builds a new adapter over searchTerms. Each
     * entry needs search_id and search_term; if a key is missing, a JSONException stops the loop,
     * keeps the entries already added, and skips both the adapter and the placeholder update.
     * Unescaping undoes the Java escaping applied by saveSearchTerm.
     */
    public void loadSearchTerms() {
        String url = ApiConfig.baseUrl + "search/getSearchedTerms.php?start=" + pageStart + "&end=" + pageEnd;
        Log.d("Search term url", url);
        final StringRequest request = new StringRequest(Request.Method.POST, url
                , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("JSON resp-search terms", response);


                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getString("success").equals("true")) {
                        JSONArray searchArray = obj.getJSONArray("search_terms_list");
                        for (int i = 0; i < searchArray.length(); i++) {
                            SearchTerm searchTerm = new SearchTerm();
                            JSONObject allSearchObj = searchArray.getJSONObject(i);
                            searchTerm.setSearchId(allSearchObj.getString("search_id"));

                            String term = StringEscapeUtils.unescapeJava(allSearchObj.getString("search_term"));

                            searchTerm.setSearchTerm(term);
                            // Entries are appended to the shared list, which is never cleared in
                            // this class.
                            searchTerms.add(searchTerm);
                        }
                        searchAdapter = new SearchTermAdapter(SearchVideoActivity.this, "search", querySubmitListener, searchTerms);
                        searchRecyclerView.setAdapter(searchAdapter);


                    }
                    // Also runs when success is not "true", so an unsuccessful reply with an empty
                    // list shows the placeholder; a network error goes to onErrorResponse instead
                    // and leaves the placeholder unchanged.
                    if (searchTerms.size() == 0) {
                        placeholderView.setVisibility(View.VISIBLE);
                    } else {
                        placeholderView.setVisibility(View.GONE);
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
                headers.put("android_ref_id", ApiConfig.androidRefId);
                headers.put("token", ApiConfig.token);
                headers.put("secret_key", ApiConfig.secretKey);

                return headers;
            }

        };

        /* Add your Requests to the RequestQueue to execute */
        VolleyQueue.getInstance().addToRequestQueue(request);
    }

}
