// Stand-in for the host platform's type: the records found for an imported row's base-data numbers, which a
// plug-in may narrow; the source is the row (a RowMapper).
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.BasedataItem;

public class QueryImportBasedataEventArgs extends EventObject {
    private final Map<BasedataItem, List<Object>> searchResult;

    public QueryImportBasedataEventArgs(Object source, Map<BasedataItem, List<Object>> searchResult) {
        super(source);
        this.searchResult = searchResult;
    }

    public Map<BasedataItem, List<Object>> getSearchResult() {
        return searchResult;
    }
}
