// Stand-in for the Repro SDK's search event properties (not served).
package io.repro.android.tracking;

import java.util.Map;

/**
 * Keeps the content id, search string and extras exactly as set.
 */
public class SearchProperties {
    private String contentId;
    private String searchString;
    private Map<String, Object> extras;

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public String getContentId() {
        return contentId;
    }

    public String getSearchString() {
        return searchString;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }
}
