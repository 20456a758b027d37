/*
 * Callback through which a search-term row hands its text back to run a new search.
 */
package com.ixmevel.khmersongsmusic.utils;

public interface QuerySubmitListener {
    void onQuerySubmitted(String query);
}
