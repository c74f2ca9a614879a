/*
 * Runs a batch of imported 收款单 rows through per-row validation and fill-in steps. The constructor
 * builds one ReceivingBillImportService per row from the row's data and the shared option map.
 * Each public step hands a Check to check or checkAll, which looks up that row's service and runs
 * the step on it. A KDBizException from a step is logged as a failure against the row's data index
 * and marks the row in errRows. Every later step then skips that row, and removeErrRows finally
 * drops the marked rows. isZeroReceiving reads the biztype that doAmt defaults to OtherRec, so
 * running doAmt first gives it a non-empty value.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 收款单批量导入服务：each row of a batch through its own ReceivingBillImportService. A row whose check fails is logged
 * on its data index, marked and skipped by the later steps; removeErrRows drops the marked rows.
 */
public class ReceivingBillImportServiceNew {

    /**
     * One service per row, keyed by the row object as given to the constructor. check looks rows
     * up here, so a row that was not in the constructor's list finds no service.
     */
    private final Map<ImportBillData, ReceivingBillImportService> services = new HashMap<>();
    /**
     * Rows that failed a step. A row stays marked for the life of this instance, so it is skipped
     * by every later step and removed by removeErrRows.
     */
    private final Set<ImportBillData> errRows = new HashSet<>();
    private final ImportLogger logger;

    public ReceivingBillImportServiceNew(List<ImportBillData> rowdatas, ImportLogger logger, Map<String, Object> option) {
        this.logger = logger;
        for (ImportBillData rowdata : rowdatas) {
            // Each service gets the row's own data object, and all rows share the same option map.
            services.put(rowdata, new ReceivingBillImportService(rowdata.getData(), option));
        }
    }

    /**
     * One validation or fill-in step against a row's service. A step reports a row-level failure
     * by throwing KDBizException.
     */
    private interface Check {
        void run(ReceivingBillImportService service) throws Exception;
    }

    /**
     * Runs one step for one row unless the row has already failed. Only KDBizException is caught:
     * its message is logged as a failure for the row's data index and the row is marked. Any other
     * exception leaves the row unmarked and propagates, which ends the checkAll loop for the rows
     * after it.
     */
    private void check(ImportBillData rowdata, Check check) throws Exception {
        if (isErrRow(rowdata)) {
            return;
        }
        try {
            check.run(services.get(rowdata));
        } catch (KDBizException e) {
            logger.log(rowdata.getDataIndex(), e.getMessage()).fail();
            errRows.add(rowdata);
        }
    }

    /**
     * Applies the step to the rows in list order. A row failing with KDBizException does not stop
     * the loop, so the rows after it still run.
     */
    private void checkAll(List<ImportBillData> rowdatas, Check check) throws Exception {
        for (ImportBillData rowdata : rowdatas) {
            check(rowdata, check);
        }
    }

    public boolean isErrRow(ImportBillData rowdata) {
        return errRows.contains(rowdata);
    }

    public void checkOrg(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        checkAll(rowdatas, ReceivingBillImportService::checkOrg);
    }

    public void checkNull(ImportBillData rowdata, ImportLogger logger, JSONObject data, String field, String name) throws Exception {
        check(rowdata, service -> service.checkNull(field, name));
    }

    public void checkF7(ImportBillData rowdata, ImportLogger logger, JSONObject data, String field, String name, boolean isNull,
                        String defaultValue) throws Exception {
        check(rowdata, service -> service.checkF7(field, name, isNull, defaultValue));
    }

    public void checkEnum(ImportBillData rowdata, ImportLogger logger, JSONObject data, String field, String name, boolean isNull,
                          String[] validValues, String defaultValue) throws Exception {
        check(rowdata, service -> service.checkEnum(field, name, isNull, validValues, defaultValue));
    }

    public void checkExchangeRate(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        checkAll(rowdatas, ReceivingBillImportService::checkExchangeRate);
    }

    public void queryCheck(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        checkAll(rowdatas, ReceivingBillImportService::queryCheck);
    }

    public void setPayerInfo(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        checkAll(rowdatas, ReceivingBillImportService::setPayerInfo);
    }

    public void setPayerBankInfo(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        checkAll(rowdatas, ReceivingBillImportService::setPayerBankInfo);
    }

    public void checkTextLength(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        checkAll(rowdatas, ReceivingBillImportService::checkTextLength);
    }

    public void checkBillStatusByKeyFields(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        checkAll(rowdatas, ReceivingBillImportService::checkBillStatusByKeyFields);
    }

    /**
     * 金额细化：an empty biztype becomes OtherRec; each entry row gets its actual amount and its local amounts.
     */
    public void doAmt(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        // For each row's data, a null or empty biztype becomes OtherRec and is written back, so
        // later steps see it. Each entry row is then passed to calcEntryAmt with the header's
        // receivingtype and that biztype. After that, the actual, receivable and discount amount
        // pairs go through toLocalAmt.
        checkAll(rowdatas, service -> {
            Map<String, Object> data = service.getData();
            String billtype = (String) data.get("biztype");
            if (billtype == null || "".equals(billtype)) {
                billtype = "OtherRec";
                data.put("biztype", billtype);
            }
            JSONArray entryList = (JSONArray) data.get("entry");
            // A missing entry array is treated as having no rows.
            for (int i = 0; entryList != null && i < entryList.size(); i++) {
                JSONObject row = entryList.getJSONObject(i);
                service.calcEntryAmt(row, (JSONObject) data.get("receivingtype"), billtype);
                service.toLocalAmt("e_actamt", "e_localamt", row);
                service.toLocalAmt("e_receivableamt", "e_receivablelocamt", row);
                service.toLocalAmt("e_discountamt", "e_discountlocamt", row);
            }
        });
    }

    /**
     * 汇总金额：actrecamt = Σe_actamt, localamt = Σe_localamt.
     */
    public void toSumAmt(List<ImportBillData> rowdatas) throws Exception {
        // Maps each entry field to the header field that receives its total.
        Map<String, String> sumRelation = new HashMap<>();
        sumRelation.put("e_actamt", "actrecamt");
        sumRelation.put("e_localamt", "localamt");
        // The entry array is passed as read from the data, so a row without entries passes null
        // here.
        checkAll(rowdatas, service -> service.toSumAmt(sumRelation, (JSONArray) service.getData().get("entry")));
    }

    public void isZeroReceiving(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {
        checkAll(rowdatas, service -> service.isZeroReceiving((JSONObject) service.getData().get("receivingtype"),
                (String) service.getData().get("biztype")));
    }

    public void removeErrRows(List<ImportBillData> rowdatas) {
        // Removes the marked rows from the caller's list in place, so the list must be modifiable.
        rowdatas.removeIf(this::isErrRow);
    }
}
