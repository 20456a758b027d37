/*
 * Shows a paged list of videos fetched from the server, with native ads placed among the rows.
 * loadVideos posts a request for the current window of ten (startIndex to endIndex) and appends
 * each returned video to the shared videos list. On the first page it builds the video adapter and
 * wraps it in the ad adapter; later pages only notify the existing adapter. A scroll listener set
 * up in onCreateView moves the window forward by ten as the user nears the end, and the loading
 * flag keeps it from asking again while a page is pending. The first request goes out from
 * onAttach, and onDetach cancels any reply still queued.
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

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    RecyclerView recyclerView;
    TextView placeholderText;
    /**
     * Scroll figures refreshed on each onScrolled call; they are kept as fields but read only
     * inside that listener.
     */
    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;
    private Context context;
    /**
     * Set in onAttach when the host is HomeActivity and handed to VideoAdapter so that row taps
     * reach the activity; cleared in onDetach.
     */
    private VideoClickListener2 homeCallback;
    VideoAdapter videoAdapter;
    /**
     * Wraps videoAdapter and inserts native ads at server-chosen positions; once built, it is the
     * adapter the RecyclerView shows.
     */
    MoPubRecyclerAdapter moPubAdapter;
    View rootView;

    /**
     * Window sent as start and end in the request; both move in steps of ten, so the first three
     * requests ask for 1 to 10, 11 to 20 and 21 to 30.
     */
    private int startIndex = 1;
    private int endIndex = 10;

    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    /**
     * With 5, the next page is asked for once no more than five rows remain below the last visible
     * one.
     */
    private int visibleThreshold = 5;

    /**
     * Holds every video received so far across pages; VideoAdapter is built on this same list, so
     * appending here and notifying is enough to show later pages.
     */
    private List<Object> videos = new ArrayList<Object>();

    public void loadVideos() {
        // The query carries the ordering mode from ApiConfig and the current window; the POST
        // sends no form parameters, only this URL and the headers below.
        String endpoint = ApiConfig.baseUrl + "serveVideos/serveVideosToClient.php?show_by=" + ApiConfig.showBy
                + "&start=" + startIndex + "&end=" + endIndex;
        StringRequest volleyStringRequest = new StringRequest
                (Request.Method.POST, endpoint,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("JSON response-" + ApiConfig.showBy, response);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Only a success field equal to the text true leads to
                                    // parsing; any other value adds nothing but still updates the
                                    // placeholder below.
                                    if (jsonObject.getString("success").equals("true")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("videos_list");

                                        for (int index = 0; index < jsonArray.length(); index++) {
                                            JSONObject video = jsonArray.getJSONObject(index);

                                            // Title, description and channel name go through
                                            // unescapeJava, so backslash escapes left in the
                                            // decoded JSON text become real characters; the other
                                            // fields are kept as sent.
                                            VideoItem item = new VideoItem(video.getString("video_id"),
                                                    video.getString("time_elapsed"),
                                                    StringEscapeUtils.unescapeJava(video.getString("title")),
                                                    StringEscapeUtils.unescapeJava(video.getString("short_description")),
                                                    video.getString("thumbnail_medium"),
                                                    StringEscapeUtils.unescapeJava(video.getString("channel_name")),
                                                    video.getString("duration"), video.getString("views"));
                                            videos.add(item);

                                        }

                                        // A list of at most ten means this reply was the first
                                        // page, so the adapters are built now. For example, after
                                        // the first reply the size is 10 and they are built; after
                                        // the second it is 20 and only notifyDataSetChanged runs.
                                        if (videos.size() <= 10) {
                                            if (moPubAdapter != null) {
                                                // An ad adapter from an earlier first page is
                                                // destroyed before a new one replaces it, so its ads
                                                // are released.
                                                moPubAdapter.destroy();
                                            }
                                            videoAdapter = new VideoAdapter(context, "tab1", homeCallback, videos);

                                            recyclerView.setAdapter(videoAdapter);
                                            // Server positioning lets the ad service decide where
                                            // ad rows go among the videos.
                                            moPubAdapter = new MoPubRecyclerAdapter(getActivity(), videoAdapter, new MoPubNativeAdPositioning.MoPubServerPositioning());
                                            MoPubStaticNativeAdRenderer moPubAdRenderer = new MoPubStaticNativeAdRenderer(new ViewBinder.Builder(R.layout.native_ad_layout)
                                                    .titleId(R.id.native_title)
                                                    .textId(R.id.native_text)
                                                    .mainImageId(R.id.native_main_image)
                                                    .iconImageId(R.id.native_icon_image)
                                                    .callToActionId(R.id.native_cta)
                                                    .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                                    .build());
                                            FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(
                                                    new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.native_ad_layout_fb)
                                                            .advertiserNameId(R.id.native_title)
                                                            .textId(R.id.native_text)
                                                            .mediaViewId(R.id.native_media_view)
                                                            .adIconViewId(R.id.native_icon)
                                                            .callToActionId(R.id.native_cta)
                                                            .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_layout)
                                                            .build());

                                            // Each ad is drawn by a registered renderer that
                                            // supports its type; both layouts use the same title,
                                            // text and call-to-action ids.
                                            moPubAdapter.registerAdRenderer(facebookAdRenderer);
                                            moPubAdapter.registerAdRenderer(moPubAdRenderer);
                                            // The ad adapter replaces videoAdapter on the
                                            // RecyclerView, so the positions and counts the layout
                                            // manager reports include ad rows.
                                            recyclerView.setAdapter(moPubAdapter);
                                            moPubAdapter.loadAds(getString(R.string.mopub_native_ad_id));

                                        } else {
                                            videoAdapter.notifyDataSetChanged();
                                        }


                                    }

                                    // This runs for any parsed reply, successful or not: the
                                    // placeholder shows only while no video has been received.
                                    if (videos.size() == 0) {
                                        placeholderText.setVisibility(View.VISIBLE);
                                    } else {
                                        placeholderText.setVisibility(View.GONE);
                                    }

                                } catch (JSONException e) {
                                    // A malformed reply or a video missing an expected key ends
                                    // parsing here; videos added before the failing entry stay in
                                    // the list, and the placeholder is not updated.
                                    e.printStackTrace();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // error in getting json
                                VolleyLog.d("error", "Error: " + volleyError.getMessage());
                                // A failed later page moves the window back to it, and the next
                                // scroll asks for it again.
                                if (startIndex > 1) {
                                    startIndex = startIndex - 10;
                                    endIndex = endIndex - 10;
                                }
                                loading = false;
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
        // Tagged with this fragment, so that onDetach can cancel a reply still on its way.
        volleyStringRequest.setTag(this);
        // The shared Volley queue sends the request off the main thread and delivers the listeners
        // above back on the main thread.
        VolleyQueue.getInstance().addToRequestQueue(volleyStringRequest);
    }

    // Releases the native ad adapter together with the view
    @Override
    public void onDestroyView() {
        if (moPubAdapter != null) {
            moPubAdapter.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the callback means the fragment no longer holds the activity after detaching.
        homeCallback = null;
        VolleyQueue.getInstance().cancelPendingRequests(this);
    }

    // Shows this page's title in the action bar when it becomes visible
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The cast requires the host to be HomeActivity.
        if (isVisibleToUser && (getActivity() != null)) {
            ((HomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.tab1));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        context = getActivity();


        // The title is also set here so the page is labelled as soon as its view is built, not
        // only when its visibility changes.
        if (((HomeActivity) getActivity()).getSupportActionBar() != null) {
            ((HomeActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.tab1));
        }


        recyclerView = (RecyclerView) rootView.findViewById(R.id.home_videos_recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        placeholderText = (TextView) rootView.findViewById(R.id.home_placeholder);

        // Fixed size tells RecyclerView that changes to items do not change the list's own size,
        // so it can skip relaying out the list itself.
        recyclerView.setHasFixedSize(true);

        RelativeLayout pullToRefresh = (RelativeLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The layout manager counts the rows of the attached adapter, which after the
                // first page is the ad adapter, so totalItemCount includes ad rows.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                visibleItemCount = HomeFragment.this.recyclerView.getChildCount();
                totalItemCount = linearLayoutManager.getItemCount();
                firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

                // Loading becomes false only after the item count grows past the last recorded
                // total, or after a page fails. So at most one page is pending at a time.
                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                // Example: with 10 rows, 6 on screen and the first at position 0, 10 - 6 = 4 is at
                // most 0 + 5, so the next page is requested.
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached: load the next page of ten, up to 100 items
                    startIndex = startIndex + 10;
                    endIndex = endIndex + 10;

                    // Windows stop at 100, so the request for 91 to 100 is the last one sent. Past
                    // that the indices still advance, but loading is set true with no reply to
                    // clear it, so scrolling stops asking.
                    if (endIndex <= 100) {
                        loadVideos();
                    }

                    loading = true;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type leaves homeCallback null, and the VideoAdapter built from the
        // reply then gets no listener.
        if (context instanceof HomeActivity)
            homeCallback = (HomeActivity) context;
        // The first page is requested on attach, before onCreateView; its reply fills the
        // RecyclerView created there.
        loadVideos();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the lifecycle on to the ad SDK with the host activity, the same way the account
        // page does.
        MoPub.onPause(getActivity());
    }
    @Override
    public void onResume() {
        super.onResume();
        MoPub.onResume(getActivity());
    }
    @Override
    public void onStop() {
        super.onStop();
        MoPub.onStop(getActivity());
    }
}
