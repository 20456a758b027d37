/*
 * Display data for one video, Serializable, which lets it be passed as an Intent or Bundle extra.
 * The short constructor leaves longDescription and tags null. The long constructor chains to the
 * short one and then fills those two, so code using list items must expect null from those
 * getters.
 */
package com.ixmevel.khmersongsmusic.model;

import java.io.Serializable;

/**
 * One video of a list; search results also carry the long description and the joined tags.
 */
public class VideoItem implements Serializable {
    /**
     * Set once by the base constructor and never changed afterwards.
     */
    private final String videoId, timeElapsed, title, shortDescription, thumbnail, channelName, duration, views;
    private String longDescription, tags;

    public VideoItem(String videoId, String timeElapsed, String title, String shortDescription, String thumbnail,
                     String channelName, String duration, String views) {
        this.videoId = videoId;
        this.timeElapsed = timeElapsed;
        this.title = title;
        this.shortDescription = shortDescription;
        this.thumbnail = thumbnail;
        this.channelName = channelName;
        this.duration = duration;
        this.views = views;
    }

    public VideoItem(String videoId, String timeElapsed, String title, String shortDescription, String thumbnail,
                     String channelName, String duration, String views, String longDescription, String tags) {
        // Chaining keeps the eight shared fields assigned in one place.
        this(videoId, timeElapsed, title, shortDescription, thumbnail, channelName, duration, views);
        this.longDescription = longDescription;
        this.tags = tags;
    }

    public String getVideoId() { return videoId; }
    public String getTimeElapsed() { return timeElapsed; }
    public String getTitle() { return title; }
    public String getChannelName() { return channelName; }
    public String getDuration() { return duration; }
    public String getViews() { return views; }
    public String getLongDescription() { return longDescription; }
    public String getTags() { return tags; }
}
