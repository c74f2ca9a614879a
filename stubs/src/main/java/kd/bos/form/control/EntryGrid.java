// Stand-in for the host platform's type: the grid of an entry: its columns (the entry's fields, then its designed
// operation columns), the rows the user selected, the cell in focus and the operation links hidden by row.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private String focus;
    private final List<Control> items = new ArrayList<>();
    private final Map<Integer, List<String>> hiddenOperateItems = new HashMap<>();

    public EntryGrid(String key) {
        super(key);
    }

    private final java.util.Set<Integer> lockedRows = new java.util.HashSet<>();

    public void setRowLock(boolean lock, int... rows) {
        for (int row : rows) {
            if (lock) {
                lockedRows.add(row);
            } else {
                lockedRows.remove(row);
            }
        }
    }

    public boolean isRowLock(int row) {
        return lockedRows.contains(row);
    }

    public List<Control> getItems() {
        return items;
    }

    public void hideOperateItems(String operationColumnKey, int row, List<String> operateItems) {
        hiddenOperateItems.computeIfAbsent(row, r -> new ArrayList<>()).addAll(operateItems);
    }

    /** The operation links hidden on the row. */
    public List<String> getHiddenOperateItems(int row) {
        return hiddenOperateItems.getOrDefault(row, new ArrayList<>());
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Puts the cursor on a cell. */
    public void focusCell(int row, String fieldKey) {
        focus = row + ":" + fieldKey;
    }

    /** The cell the cursor is on, "row:field". */
    public String getFocus() {
        return focus;
    }

    /** The user selects these rows. */
    public void selectRows(int... rows) {
        selectRows = rows;
    }
}
