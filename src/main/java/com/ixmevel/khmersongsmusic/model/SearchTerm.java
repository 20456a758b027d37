/*
 * Plain holder for one stored search, an id and the term text, both filled through setters; the
 * adapter reads only the term.
 */
package com.ixmevel.khmersongsmusic.model;

/**
 * One past search term of this device.
 */
public class SearchTerm {
    private String searchId, searchTerm;

    public void setSearchId(String searchId) { this.searchId = searchId; }
    public String getSearchTerm() { return searchTerm; }
    public void setSearchTerm(String searchTerm) { this.searchTerm = searchTerm; }
}
