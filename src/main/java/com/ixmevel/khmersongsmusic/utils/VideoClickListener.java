/*
 * Tap callback that receives the video id, the page type it came from and the full VideoItem.
 */
package com.ixmevel.khmersongsmusic.utils;

import com.ixmevel.khmersongsmusic.model.VideoItem;

public interface VideoClickListener {
    void onVideoSelected(String videoId, String pageType, VideoItem details);
}
