// Stand-in for the host platform's type: reads a list's rows: the records of its entity that pass its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class ListDataProvider {
    private MainEntityType entityType;
    private List<QFilter> qFilters = new ArrayList<>();

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    /** The filters of the query, live: a change holds for the rows read next. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    /** limit rows from start. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.load(entityType.getName(), qFilters.toArray(new QFilter[0]));
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows.subList(Math.min(start, rows.size()), (int) Math.min((long) start + limit, rows.size())));
        return page;
    }
}
