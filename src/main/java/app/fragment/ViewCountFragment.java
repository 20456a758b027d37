/*
 * Shows a paged list of videos ordered by view count, with native ads placed between rows.
 * Attaching the fragment sends the first request. The view's scroll listener advances a ten-item
 * window and fetches the next page when few rows remain below the screen. Each reply appends its
 * videos to the videos field. A reply that leaves at most ten videos builds a VideoAdapter wrapped
 * in an ad adapter; larger replies only notify the existing adapter. Lifecycle callbacks pass
 * pause, resume and stop to the ad SDK and destroy the wrapper with the view.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import com.ixmevel.khmersongsmusic.activity.HomeActivity;
import com.ixmevel.khmersongsmusic.utils.ApiConfig;
import com.ixmevel.khmersongsmusic.utils.VideoClickListener2;
import com.ixmevel.khmersongsmusic.utils.VolleyQueue;
import com.mopub.common.MoPub;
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

public class ViewCountFragment extends Fragment{

    /**
     * Releases the ad wrapper's ads together with the view it was attached to.
     */
    @Override
    public void onDestroyView() {
        if (adRecyclerAdapter != null) {
            adRecyclerAdapter.destroy();
        }
        super.onDestroyView();
    }

    RecyclerView recyclerView;
    /**
     * Start and end of the next window to request; they rise by 10 per end-of-list trigger and
     * fall by 10 when a later page fails.
     */
    private int pageStart=1,pageEnd=10;
    private VideoClickListener2 listener;
    private Context context;
    /**
     * Scroll metrics, overwritten on each scroll event and used only for the near-end test.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;

    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.

    /**
     * Holds every loaded video across pages. The VideoAdapter is constructed with this list, and
     * its size after a reply picks between rebuilding and refreshing.
     */
    private List<Object> videos = new ArrayList<Object>();
    /**
     * The ad wrapper set on the recycler view once built; because it adds ad rows, item counts
     * seen by the scroll listener then include ads.
     */
    MoPubRecyclerAdapter adRecyclerAdapter;
    VideoAdapter videoAdapter;
    TextView placeholderView;

    /**
     * Sends one POST for the current window through the Volley queue. The reply handler touches
     * recyclerView and placeholderView, which exist only once onCreateView has run.
     */
    public void loadVideos() {


        // Example: pageStart 11 and pageEnd 20 produce a query with start=11&end=20 after the
        // view-count show_by value.
        String url =ApiConfig.baseUrl+"serveVideos/serveVideosToClient.php?show_by="+ApiConfig.showByViewCount+"&start="+pageStart+"&end="+pageEnd;


        StringRequest str_req = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("JSON response-"+ApiConfig.showByViewCount, response);
                try {

                    JSONObject jObject = new JSONObject(response);

                    // The flag is compared as text; anything other than "true" adds nothing,
                    // though the placeholder is still updated. Missing keys or bad JSON raise
                    // JSONException, which skips the remaining steps.
                    if(jObject.getString("success").equals("true")){

                        JSONArray videolist = jObject.getJSONArray("videos_list");

                        for (int i = 0; i < videolist.length(); i++) {

                            JSONObject obj = videolist.getJSONObject(i);

                            // Only title, short description and channel name are run through
                            // unescapeJava, turning any Java-style escapes left after JSON parsing
                            // into characters.
                            VideoItem item = new VideoItem(obj.getString("video_id"),obj.getString("time_elapsed"),
                                    StringEscapeUtils.unescapeJava(obj.getString("title")), StringEscapeUtils.unescapeJava(obj.getString("short_description")), obj.getString("thumbnail_medium"),
                                    StringEscapeUtils.unescapeJava(obj.getString("channel_name")), obj.getString("duration"),obj.getString("views"));

                            videos.add(item);

                        }
                        // A size of ten or less means this reply holds the only videos loaded, so
                        // the adapter chain is built anew. Example: first page of 10 builds; the
                        // next page lifts the count to 20 and only refreshes.
                        if(videos.size()<=10) {
                            // An older wrapper is destroyed before a new one takes its place, so
                            // its ads are released.
                            if (adRecyclerAdapter != null) {
                                adRecyclerAdapter.destroy();
                            }
                            videoAdapter = new VideoAdapter(context, "tab2", listener, videos);

                            recyclerView.setAdapter(videoAdapter);

                            // MoPubServerPositioning supplies where ad rows go, rather than
                            // indexes fixed in the app.
                            adRecyclerAdapter = new MoPubRecyclerAdapter(getActivity(), videoAdapter, new MoPubNativeAdPositioning.MoPubServerPositioning());


                            // Construct the Renderer:
                            MoPubStaticNativeAdRenderer staticAdRenderer = new MoPubStaticNativeAdRenderer(
                                    new ViewBinder.Builder(R.layout.native_ad_layout)
                                            .titleId(R.id.native_title)
                                            .textId(R.id.native_text)
                                            .mainImageId(R.id.native_main_image)
                                            .iconImageId(R.id.native_icon_image)
                                            .callToActionId(R.id.native_cta)

                                            .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                            .build());

                            // This binder maps the shared title, text and call-to-action ids onto
                            // a second ad layout with a media view and a choices container.
                            FacebookAdRenderer.FacebookViewBinder binder = new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_layout_fb)
                                    .advertiserNameId(R.id.native_title)
                                    .textId(R.id.native_text)
                                    .mediaViewId(R.id.native_media_view)
                                    .adIconViewId(R.id.native_icon)
                                    .callToActionId(R.id.native_cta)
                                    .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_layout)
                                    .build();

                            FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(binder);

                            // Register the Renderer for use by the adapter:
                            adRecyclerAdapter.registerAdRenderer(facebookAdRenderer);
                            // With both renderers registered, ad rows can use either layout.
                            adRecyclerAdapter.registerAdRenderer(staticAdRenderer);
                            recyclerView.setAdapter(adRecyclerAdapter);
                            // Ads load only after the wrapper is on the list, with the unit id
                            // taken from string resources.
                            adRecyclerAdapter.loadAds(getString(R.string.mopub_native_ad_id));
                        }
                        else{

                            // New items were already added to videos; notifying the inner adapter
                            // keeps the current ad wrapper and its placed ads.
                            videoAdapter.notifyDataSetChanged();

                        }

                    }

                    // Checked after any parsed reply, so the placeholder shows whenever nothing
                    // has been loaded yet, including a non-true success flag.
                    if(videos.size()==0){
                        placeholderView.setVisibility(View. VISIBLE );
                    }else{
                        placeholderView.setVisibility(View. GONE );
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the error. A failed later page moves the window back to it, and the next
                // scroll asks for it again.
                VolleyLog.d("error", "Error: " + error.getMessage());
                // The first window is never rolled back. Example: if 31–40 fails, the window
                // returns to 21–30, and the next trigger asks for 31–40 again.
                if (pageStart > 1) {
                    pageStart = pageStart - 10;
                    pageEnd = pageEnd - 10;
                }
                loading = false;
            }

        }) {
            // Each request sends the reference id, token and key from ApiConfig as headers.
            @Override
            public HashMap<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("android_ref_id", ApiConfig.androidRefId);
                params.put("token", ApiConfig.token);
                params.put("secret_key", ApiConfig.secretKey);
                return params;
            }
        };
        // Tagged with this fragment, so that onDetach can cancel a reply still on its way.
        str_req.setTag(this);
        VolleyQueue.getInstance().addToRequestQueue(str_req);


    }

    /**
     * The first request goes out on attach, before the view exists. listener is set only for a
     * HomeActivity host and is otherwise left null for VideoAdapter.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof HomeActivity) {
            listener = (HomeActivity) context;
        }

        loadVideos();
    }



    /**
     * Each of stop, pause and resume is passed on to MoPub with the host activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        MoPub.onStop(getActivity());
    }

    /**
     * Clears the listener and cancels requests tagged with this fragment, so no reply arrives once
     * the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
        VolleyQueue.getInstance().cancelPendingRequests(this);
    }

    /**
     * On becoming visible, sets the action bar title to the tab2 string. The activity is cast to
     * HomeActivity unchecked, so the host must be that class.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && getActivity() != null) {
            if(((HomeActivity)getActivity()).getSupportActionBar()!=null) {

                ((HomeActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.tab2));
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        MoPub.onPause(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        MoPub.onResume(getActivity());
    }


    /**
     * Inflates the view-count layout, keeps the activity as context for VideoAdapter, and sets a
     * vertical linear layout manager plus the paging listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vw =  inflater.inflate(R.layout.fragment_viewcount, container, false);

        context = getActivity();


        recyclerView = (RecyclerView) vw.findViewById(R.id.viewcount_videos_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        RelativeLayout swipeRefreshLayout =(RelativeLayout) vw.findViewById(R.id.swipeRefreshLayout_viewcount);

        placeholderView = (TextView) vw.findViewById(R.id.viewcount_placeholder);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Taken from the field, which holds the same view this listener is attached to.
                visibleItemCount = ViewCountFragment.this.recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Initially true, so nothing more is requested until the first reply raises the
                // count above previousTotal. Each later increase clears it again.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Triggers when the rows beyond the visible ones number visibleThreshold or fewer.
                // Example: 20 items, 7 visible, first visible 9: 20 − 7 = 13 ≤ 9 + 5, so the next
                // page is requested.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached

                    pageStart = pageStart+10;
                    pageEnd = pageEnd+10;

                    // Requests stop after the 91–100 window. Further triggers move the window
                    // without sending, and since the count no longer grows, loading stays true and
                    // triggering ends.
                    if(pageEnd<=100) {
                        loadVideos();
                    }

                    // Set even when nothing was sent; only a larger item count or the error
                    // handler clears it.
                    loading = true;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        return vw;
    }

}
