// Stand-in for the host platform's type: a search box; enter(text, fields) plays the user's search, and it keeps
// the condition the form set on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();
    private Map<?, ?> searchCondition;

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    public void enter(String text, String... fieldNames) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("fieldName", new ArrayList<>(Arrays.asList(fieldNames)));
        SearchEnterEvent event = new SearchEnterEvent(this, text, Collections.singletonList(fields));
        listeners.forEach(listener -> listener.search(event));
    }

    public Map<?, ?> getSearchCondition() {
        return searchCondition;
    }

    public void setSearchCondition(Map<?, ?> searchCondition) {
        this.searchCondition = searchCondition;
    }
}
