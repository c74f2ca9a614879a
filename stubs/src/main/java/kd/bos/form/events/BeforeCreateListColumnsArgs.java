// Stand-in for the host platform's type: a list's columns about to be made; plug-ins may change them.
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }
}
