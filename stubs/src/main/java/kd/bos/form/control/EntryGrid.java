// Stand-in for the host platform's type: the grid of an entry, with the rows the user selected.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private String focus;

    public EntryGrid(String key) {
        super(key);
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
