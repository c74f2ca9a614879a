// Stand-in for the host platform's type: an imported row as its source gave it (base data as {"number": ...}).
package kd.bos.form.operate.webapi;

import java.util.Map;

public class RowMapper {
    private final Map<String, Object> sourceObj;

    public RowMapper(Map<String, Object> sourceObj) {
        this.sourceObj = sourceObj;
    }

    public Map<String, Object> getSourceObj() {
        return sourceObj;
    }
}
