// Replacement for the persistent-search library's SearchResult (not served by any registry): one
// suggestion of a SearchBox, with the place it stands for and the tags it is also found by.
package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {

    public final String title;
    public final Drawable icon;
    public double latitude;
    public double longitude;
    public final List<String> tags = new ArrayList<String>();

    public SearchResult(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    /** Whether the typed text is found in the title or in a tag, ignoring case. */
    boolean matches(String term) {
        String lower = term.toLowerCase();
        if (title != null && title.toLowerCase().contains(lower)) {
            return true;
        }
        for (String tag : tags) {
            if (tag != null && tag.toLowerCase().contains(lower)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return title;
    }
}
