// Stand-in for the host platform's type: an import that takes the checked rows in batches: beforeSave, then save.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import stubs.host.Imports;

public class BatchImportPlugin {
    protected ImportContext ctx;

    protected boolean isForceBatch() {
        return false;
    }

    protected int getBatchImportSize() {
        return Integer.MAX_VALUE;
    }

    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
    }

    /** Saves each row; the data is a list of {"id": the saved record's pk}. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> saved = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            Map<String, Object> id = new HashMap<>();
            id.put("id", Imports.save(ctx.getEntity(), row.getData(), ctx.getOption()));
            saved.add(id);
        }
        return new ApiResult(saved);
    }

    /**
     * Runs the rows as the host does, in batches of getBatchImportSize() when isForceBatch(), noting each batch's size;
     * the saved pks.
     */
    public List<Object> importRows(ImportContext context, List<ImportBillData> rows, ImportLogger logger, List<Integer> batches) {
        this.ctx = context;
        int size = isForceBatch() ? getBatchImportSize() : Math.max(rows.size(), 1);
        List<Object> pks = new ArrayList<>();
        for (int from = 0; from < rows.size(); from += size) {
            List<ImportBillData> batch = new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + size)));
            batches.add(batch.size());
            try {
                beforeSave(batch, logger);
                for (Object saved : (List<?>) save(batch, logger).getData()) {
                    pks.add(((Map<?, ?>) saved).get("id"));
                }
            } catch (KDBizException e) {
                batch.forEach(row -> logger.log(row.getDataIndex(), e.getMessage()).fail());
            }
        }
        return pks;
    }
}
