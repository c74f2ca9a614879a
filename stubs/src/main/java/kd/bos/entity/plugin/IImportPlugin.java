// Stand-in for the host platform's type: an import plug-in that checks each row of an import file before it is saved.
package kd.bos.entity.plugin;

import java.util.List;
import java.util.Map;

public interface IImportPlugin {
    /** The row's data (a field's base data as {"number"|"name"|"id", "importprop"}); false: not saved, its logs kept. */
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return true;
    }
}
