// Stand-in for the host platform's type: rows over the flat results of a query, read once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<DynamicObject> rows;
    private final RowMeta rowMeta;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this(rows, null);
    }

    /** Rows with these columns (null: the columns of the rows' type). */
    public DataSet(List<DynamicObject> rows, RowMeta rowMeta) {
        this.rows = rows;
        this.rowMeta = rowMeta;
    }

    public RowMeta getRowMeta() {
        return rowMeta != null ? rowMeta : rows.isEmpty() ? new RowMeta(new Field[0]) : RowMeta.of(rows.get(0).getDataEntityType());
    }

    /** The rows not yet read (the stand-in's way to show a report's result). */
    public List<DynamicObject> remaining() {
        return new ArrayList<>(rows.subList(next, rows.size()));
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new AbstractRow(rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** Groups the rows by the columns; with no aggregate, the groups are the distinct values of those columns. */
    public GroupbyDataSet groupBy(String[] columns) {
        DynamicObjectType type = new DynamicObjectType("groupby");
        for (String column : columns) {
            DynamicProperty source = rows.isEmpty() ? null : rows.get(0).getDataEntityType().getProperty(column);
            type.addProperty(new DynamicProperty(column, source == null ? "text" : source.getKind(), null, null));
        }
        Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows.subList(next, rows.size())) {
            List<Object> key = new ArrayList<>();
            for (String column : columns) {
                key.add(row.get(column));
            }
            groups.computeIfAbsent(key, k -> {
                DynamicObject group = new DynamicObject(type);
                for (int i = 0; i < columns.length; i++) {
                    group.set(columns[i], k.get(i));
                }
                return group;
            });
        }
        return new GroupbyDataSet(new DataSet(new ArrayList<>(groups.values())));
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
