// The stand-in's data model of an open form: values by key (header or entry row), change events to the plug-ins.
package stubs.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class DataModel extends BillModel {
    private final FormView view;
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;
    private boolean dataChanged;

    DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    /** The entry that holds the field (or sub-entry), or null for a header field; sub-entries are searched too. */
    public String entryOf(String key) {
        return data.getDataEntityType().getProperty(key) != null ? null : entryOf(data.getDataEntityType(), key);
    }

    private static String entryOf(DynamicObjectType type, String key) {
        for (DynamicProperty property : type.getProperties()) {
            if ("entry".equals(property.getKind())) {
                String sub = property.getItemType().getProperty(key) != null ? property.getName() : entryOf(property.getItemType(), key);
                if (sub != null) {
                    return sub;
                }
            }
        }
        return null;
    }

    /** The entry above a sub-entry, or null for an entry of the header. */
    private String parentOf(String entryKey) {
        return data.getDataEntityType().getProperty(entryKey) != null ? null : entryOf(entryKey);
    }

    private DynamicObjectType entryType(String entryKey) {
        String parent = parentOf(entryKey);
        return (parent == null ? data.getDataEntityType() : entryType(parent)).getProperty(entryKey).getItemType();
    }

    DynamicProperty property(String key) {
        String entry = entryOf(key);
        return entry == null ? data.getDataEntityType().getProperty(key) : entryType(entry).getProperty(key);
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? data : getEntryEntity(entry).get(row);
    }

    private int currentRow(String key) {
        String entry = entryOf(key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int row) {
        return holder(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    /** Stores the value (a pk on a base-data field loads the object) and, outside beginInit/endInit, fires propertyChanged. */
    @Override
    public void setValue(String key, Object value, int row) {
        DynamicProperty property = property(key);
        DynamicObject holder = holder(key, row);
        Object oldValue = holder.get(key);
        Object newValue = property.convert(value);
        holder.set(key, newValue);
        if (!init && !same(oldValue, newValue)) {
            dataChanged = true;
            view.propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, holder, oldValue, newValue)}));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            return pks((DynamicObjectCollection) a).equals(pks((DynamicObjectCollection) b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static List<Object> pks(DynamicObjectCollection rows) {
        return rows.stream().map(row -> row.get("fbasedataid_id")).collect(Collectors.toList());
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return property(key);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        return row >= 0 && row < entry.size() ? entry.get(row) : null;
    }

    /** An entry's rows; a sub-entry's are those under its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentOf(entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? new DynamicObjectCollection(entryType(entryKey), null) : parentRow.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        return getEntryRowEntity(parentOf(entryKey), parentRow).getDynamicObjectCollection(entryKey).get(row);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String parent = parentOf(entryOf(key));
        int current = getEntryCurrentRowIndex(parent);
        setEntryCurrentRowIndex(parent, parentRow);
        try {
            setValue(key, value, row);
        } finally {
            setEntryCurrentRowIndex(parent, current);
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The entry's current row: the first by default, -1 when the entry has none. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return getEntryRowCount(entryKey) == 0 ? -1 : currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        renumber(entryKey);
        int row = getEntryRowCount(entryKey) - 1;
        if (!init) {
            view.afterAddRow(new AfterAddRowEventArgs(this, entryKey, row));
        }
        return row;
    }

    /** Adds the row as given; it gets an id, as the host's new rows do. */
    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", Store.newId());
        }
        getEntryEntity(entryKey).add(row);
        renumber(entryKey);
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        int at = entry.isEmpty() ? 0 : Math.min(row + 1, entry.size());
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            entry.add(at + i, new DynamicObject(entryType(entryKey)));
            rows[i] = at + i;
        }
        renumber(entryKey);
        return rows;
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        dataChanged = true;
    }

    /** New rows holding the setter's values (the rows' own fields, "id" included); no change events. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        int[] rows = new int[valueSetter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            DynamicObject row = getEntryEntity(entryKey).get(rows[i]);
            for (int f = 0; f < valueSetter.getFields().size(); f++) {
                String field = valueSetter.getFields().get(f);
                row.set(field, row.getDataEntityType().getProperty(field).convert(valueSetter.getRows().get(i)[f]));
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
        renumber(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> deleted = new ArrayList<>();
        for (int row : rows) {
            deleted.add(entry.get(row));
        }
        entry.removeAll(deleted);
        renumber(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        dataChanged = true;
    }

    @Override
    public void setEntryRowTop(String entryKey, int[] rows) {
        move(entryKey, rows, true);
    }

    @Override
    public void setEntryRowBottom(String entryKey, int[] rows) {
        move(entryKey, rows, false);
    }

    private void move(String entryKey, int[] rows, boolean top) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        List<DynamicObject> moved = new ArrayList<>();
        for (int row : rows) {
            moved.add(entry.get(row));
        }
        entry.removeAll(moved);
        entry.addAll(top ? 0 : entry.size(), moved);
        setEntryCurrentRowIndex(entryKey, top ? 0 : entry.size() - 1);
        renumber(entryKey);
    }

    /** Entry rows carry seq 1, 2, ... in their order, as the host's do. */
    private void renumber(String entryKey) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = 0; i < entry.size(); i++) {
            entry.get(i).set("seq", i + 1);
        }
        dataChanged = true;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    /** Until endInit, values set fire no change events (a flag: a second beginInit changes nothing). */
    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }
}
