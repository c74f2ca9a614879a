// Stand-in for the host platform's type: a column of a list as designed or added by a plug-in.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;

public class ListColumn implements IListColumn {
    private LocaleString caption;
    private String key;
    private String listFieldKey;
    private String fieldName;
    private int seq;
    private int visible;
    private boolean columnFilter;
    private Tips ctlTips;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    public boolean isColumnFilter() {
        return columnFilter;
    }

    public void setColumnFilter(boolean columnFilter) {
        this.columnFilter = columnFilter;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
