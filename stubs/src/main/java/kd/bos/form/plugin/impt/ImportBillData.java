// Stand-in for the host platform's type: one row of an import file, with its place in the file (from 1).
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final int dataIndex;
    private final JSONObject data;

    public ImportBillData(int dataIndex, JSONObject data) {
        this.dataIndex = dataIndex;
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }

    public int getDataIndex() {
        return dataIndex;
    }
}
