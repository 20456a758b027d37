/*
 * Binds VideoItem rows for the video lists and sends a tap to whichever of two callbacks the
 * chosen constructor set. playListener receives only the id and the page type, while
 * selectListener also receives the VideoItem itself. The list is typed List<Object>, but every
 * position is cast to VideoItem on bind, so only VideoItem entries may be shown through this
 * adapter. pageType is fixed per adapter and added to every tap, so the receiver knows which list
 * the video came from.
 */
package com.ixmevel.khmersongsmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixmevel.khmersongsmusic.R;
import com.ixmevel.khmersongsmusic.model.VideoItem;
import com.ixmevel.khmersongsmusic.utils.VideoClickListener;
import com.ixmevel.khmersongsmusic.utils.VideoClickListener2;

import java.util.List;

/**
 * Rows of videos. A tap hands the row's video id and the page type to the listener; search
 * results hand on the whole item too.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    private final Context context;
    private final String pageType;
    private final List<Object> videos;
    /**
     * Each constructor sets one of these two fields and leaves the other null.
     */
    private VideoClickListener2 playListener;
    private VideoClickListener selectListener;

    public VideoAdapter(Context context, String pageType, VideoClickListener2 listener, List<Object> videos) {
        this.context = context;
        this.pageType = pageType;
        this.playListener = listener;
        this.videos = videos;
    }

    public VideoAdapter(Context context, String pageType, VideoClickListener listener, List<Object> videos) {
        this.context = context;
        this.pageType = pageType;
        this.selectListener = listener;
        this.videos = videos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.video_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Any element that is not a VideoItem throws ClassCastException here, at bind time.
        final VideoItem video = (VideoItem) videos.get(position);
        holder.title.setText(video.getTitle());
        holder.channel.setText(video.getChannelName());
        holder.duration.setText(video.getDuration());
        // The views string is shown as given with " views" appended, for example "1200" becomes
        // "1200 views"; no number formatting is applied.
        holder.views.setText(video.getViews() + " views");
        holder.timeElapsed.setText(video.getTimeElapsed());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // playListener is checked first, so the else branch runs only for adapters built
                // with a VideoClickListener; if neither listener is set, a tap does nothing.
                if (playListener != null) {
                    playListener.playVideo(video.getVideoId(), pageType);
                } else if (selectListener != null) {
                    selectListener.onVideoSelected(video.getVideoId(), pageType, video);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, channel, duration, views, timeElapsed;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.video_title);
            channel = itemView.findViewById(R.id.video_channel);
            duration = itemView.findViewById(R.id.video_duration);
            views = itemView.findViewById(R.id.video_views);
            timeElapsed = itemView.findViewById(R.id.video_time_elapsed);
        }
    }
}
