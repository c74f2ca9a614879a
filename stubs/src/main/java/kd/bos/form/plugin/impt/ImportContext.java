// Stand-in for the host platform's type: what an import runs on: the entity and the options the user chose
// ("importtype": new, override or overridenew; "KeyFields": the fields that find the record an override updates).
package kd.bos.form.plugin.impt;

import java.util.Map;

public class ImportContext {
    private final String entity;
    private final Map<String, Object> option;

    public ImportContext(String entity, Map<String, Object> option) {
        this.entity = entity;
        this.option = option;
    }

    String getEntity() {
        return entity;
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
