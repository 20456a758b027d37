/*
 * Shows a paged list of videos ordered by rating, fetched from the server, with native ads mixed
 * in. onAttach starts the first fetch. onCreateView builds the list and a scroll listener that
 * asks for the next window of ten as the user nears the end. Each reply appends its videos to the
 * videos field. A reply that leaves at most ten videos builds the video adapter and wraps it in an
 * ad adapter; larger replies only refresh it. The ad wrapper is destroyed with the view, and
 * pause, resume and stop are passed on to the ad SDK.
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

public class RatingFragment extends Fragment{

    RecyclerView recyclerView;
    /**
     * Window of results asked for, sent as the start and end query values. The scroll listener
     * moves both up by 10 (1–10, then 11–20, and so on), and a failed later page moves them back
     * by 10.
     */
    private int pageStart=1,pageEnd=10;
    private VideoClickListener2 listener;
    private Context context;
    /**
     * Refreshed on every scroll event from the layout manager and read only by the end-of-list
     * check in onScrolled.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;

    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.

    /**
     * Every video from every reply is appended here in arrival order. This list is the one passed
     * to VideoAdapter, and its size decides whether a reply rebuilds the adapters or only
     * refreshes them.
     */
    private List<Object> videos = new ArrayList<Object>();
    /**
     * Wraps videoAdapter and inserts ad rows; it is the adapter set on recyclerView once built, so
     * the layout manager's item count then includes ad rows.
     */
    MoPubRecyclerAdapter adRecyclerAdapter;
    VideoAdapter videoAdapter;
    TextView placeholderView;

    /**
     * Builds the URL from the current window and sends it as a POST through the Volley queue; the
     * reply is handled by the listener below. The reply handler uses recyclerView and
     * placeholderView, which onCreateView assigns.
     */
    public void loadVideos() {


        // Example: the first window gives a query ending in start=1&end=10; after one
        // scroll-triggered advance it ends in start=11&end=20.
        String url =ApiConfig.baseUrl+"serveVideos/serveVideosToClient.php?show_by="+ApiConfig.showByRating+"&start="+pageStart+"&end="+pageEnd;


        StringRequest str_req = new StringRequest(
                Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("JSON res-"+ApiConfig.showByRating, response);
                try {

                    JSONObject jObject = new JSONObject(response);

                    // Only a success value of the text "true" adds videos; any other value leaves
                    // the list as it is, but the placeholder check below still runs. A missing key
                    // throws JSONException, which skips the rest of the handler.
                    if(jObject.getString("success").equals("true")){

                        JSONArray videolist = jObject.getJSONArray("videos_list");

                        for (int i = 0; i < videolist.length(); i++) {

                            JSONObject obj = videolist.getJSONObject(i);

                            // Title, short description and channel name go through unescapeJava,
                            // so any Java-style backslash escapes still left in those strings
                            // after JSON parsing become characters; the other fields are used as
                            // given.
                            VideoItem item = new VideoItem(obj.getString("video_id"),obj.getString("time_elapsed"),
                                    StringEscapeUtils.unescapeJava(obj.getString("title")), StringEscapeUtils.unescapeJava(obj.getString("short_description")), obj.getString("thumbnail_medium"),
                                    StringEscapeUtils.unescapeJava(obj.getString("channel_name")), obj.getString("duration"),obj.getString("views"));

                            videos.add(item);

                        }

                        // At most ten videos means no earlier page added any, so the adapters are
                        // built from scratch. Example: a first page of 10 gives size 10 and builds
                        // them; the second page brings the list to 20 and takes the else branch.
                        if(videos.size()<=10) {
                            // Releases the ads of an earlier wrapper before a new one replaces it.
                            if (adRecyclerAdapter != null) {
                                adRecyclerAdapter.destroy();
                            }
                            videoAdapter = new VideoAdapter(context, "tab3", listener, videos);

                            recyclerView.setAdapter(videoAdapter);

                            // Ad row positions come from MoPubServerPositioning rather than fixed
                            // indexes in the app.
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

                            // Second binder maps the same title, text and call-to-action ids onto
                            // a separate ad layout that has a media view and a choices container.
                            FacebookAdRenderer.FacebookViewBinder binder = new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_layout_fb)
                                    .advertiserNameId(R.id.native_title)
                                    .textId(R.id.native_text)
                                    .mediaViewId(R.id.native_media_view)
                                    .adIconViewId(R.id.native_icon)
                                    .callToActionId(R.id.native_cta)
                                    .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_layout)
                                    .build();

                            final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(binder);

                            // Register the Renderer for use by the adapter:
                            adRecyclerAdapter.registerAdRenderer(facebookAdRenderer);

                            // Both renderers are registered, so ad rows can be drawn with either
                            // layout.
                            adRecyclerAdapter.registerAdRenderer(staticAdRenderer);

                            recyclerView.setAdapter(adRecyclerAdapter);
                            // Ads are requested only after the wrapper is on the list, using the
                            // unit id from string resources.
                            adRecyclerAdapter.loadAds(getString(R.string.mopub_native_ad_id));
                        }
                        else{

                            // The new page is already appended to videos; the inner adapter is
                            // notified instead of rebuilding the ad wrapper, so the ads already
                            // placed are kept.
                            videoAdapter.notifyDataSetChanged();

                        }




                    }

                    // Runs after every parsed reply, successful or not, so an empty first page or
                    // a non-true success flag with nothing loaded shows the placeholder text.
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
                // The first window never rolls back, so pageStart stays at 1 or above. Example:
                // failing on 21–30 returns the window to 11–20, and the next end-of-list scroll
                // moves it to 21–30 again.
                if (pageStart > 1) {
                    pageStart = pageStart - 10;
                    pageEnd = pageEnd - 10;
                }
                loading = false;
            }

        }) {
            // Every page request carries the reference id, token and key from ApiConfig as
            // headers.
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
     * Destroys the ad wrapper along with the recycler view it was set on.
     */
    @Override
    public void onDestroyView() {
        if (adRecyclerAdapter != null) {
            adRecyclerAdapter.destroy();
        }
        super.onDestroyView();
    }

    /**
     * Starts the first page at attach time, before onCreateView runs. listener is set only when
     * the host is HomeActivity and stays null otherwise; VideoAdapter receives it as it is.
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
     * Stop, pause and resume are each passed on to MoPub with the host activity.
     */
    @Override
    public void onStop() {
        super.onStop();

        MoPub.onStop(getActivity());
    }

    /**
     * Drops the activity listener and cancels requests tagged with this fragment, so no reply is
     * delivered after detach.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
        VolleyQueue.getInstance().cancelPendingRequests(this);

    }

    /**
     * When marked visible, sets the action bar title to the tab3 string. The activity is cast to
     * HomeActivity without a check, so the host must be one.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && getActivity() != null) {
            if(((HomeActivity)getActivity()).getSupportActionBar()!=null) {

                ((HomeActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.tab3));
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
     * context is taken from the activity here and later handed to VideoAdapter; the list uses a
     * vertical linear layout manager and the paging scroll listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vw = inflater.inflate(R.layout.fragment_rating, container, false);

        context = getActivity();


        recyclerView = (RecyclerView) vw.findViewById(R.id.rating_videos_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        RelativeLayout swipeRefreshLayout = (RelativeLayout) vw.findViewById(R.id.swipeRefreshLayout_rating);

        placeholderView =(TextView) vw.findViewById(R.id.rating_placeholder);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Read from the field, which is the view this listener is attached to.
                visibleItemCount = RatingFragment.this.recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Starts as true, so no next page is asked for until the first reply raises the
                // item count above previousTotal. Each later growth in count re-arms the check.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Fires when the rows left past the visible ones are within visibleThreshold.
                // Example: 10 items, 6 on screen, first visible 0: 10 − 6 = 4 ≤ 0 + 5, so the next
                // page is asked for at once.
                if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached

                    pageStart = pageStart+10;
                    pageEnd = pageEnd+10;

                    // Caps fetching at windows up to 91–100. Past that the window still moves but
                    // nothing is sent; loading then stays true because the count stops growing, so
                    // no further attempts follow.
                    if(pageEnd<=100) {
                        loadVideos();
                    }

                    // Set whether or not a request went out; it blocks repeated triggers until the
                    // item count grows or the error handler clears it.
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
