// Stand-in for the host platform's search box: Enter sends the text to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();
    private String searchKey;

    public void addEnterListener(SearchEnterListener listener) {
        if (!enterListeners.contains(listener)) {
            enterListeners.add(listener);
        }
    }

    /** Host side: who hears Enter. */
    public List<SearchEnterListener> getEnterListeners() {
        return enterListeners;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    @Override
    public String describeState() {
        return searchKey == null ? "" : "text=" + searchKey;
    }
}
