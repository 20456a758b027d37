/*
 * Tap callback that receives only the video id and the page type it came from.
 */
package com.ixmevel.khmersongsmusic.utils;

public interface VideoClickListener2 {
    void playVideo(String videoId, String pageType);
}
