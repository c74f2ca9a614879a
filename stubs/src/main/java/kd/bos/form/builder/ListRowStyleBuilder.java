// Stand-in for the host platform's type: the colours of grid rows, sent to the client's grid.
package kd.bos.form.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {
    private final Map<String, Object> style = new HashMap<>();

    public void setRows(int[] rows) {
        style.put("rows", rows);
    }

    public void setForeColor(String color) {
        style.put("fc", color);
    }

    public void setBackColor(String color) {
        style.put("bc", color);
    }

    public void buildStyle() {
    }

    public Map<String, Object> build() {
        return style;
    }

    public void invokeControlMethod(IClientViewProxy proxy, String key) {
        proxy.invokeControlMethod(key, "setRowStyle", style);
    }
}
