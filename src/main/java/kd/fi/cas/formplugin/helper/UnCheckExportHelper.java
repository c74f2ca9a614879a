/*
 * Turns bank statement or bank journal records into row maps for an export of unchecked data. Each
 * row is a LinkedHashMap keyed by the export columns in a fixed order, plus amtprecision when the
 * record has a currency. The key argument picks both the data-type label and a field remapping:
 * the statement key maps two columns onto its own field names and leaves bookdate empty, while the
 * journal key reads the columns as they stand. Large inputs are split across threads by
 * MultiThreadOperationExecutor with ExportFile, which calls back into the single-threaded method
 * on the shared instance. The header titles are meant to line up one-to-one with the column order.
 */
package kd.fi.cas.formplugin.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.compare.concurrent.MultiThreadOperationExecutor;
import kd.fi.cas.util.EmptyUtil;

/**
 * @description 导出未核对数据帮助类
 * 
 */
public class UnCheckExportHelper {

    private static final Log logger = LogFactory.getLog(UnCheckExportHelper.class);
    /**
     * Fields to select when loading statement records; it uses the statement's own names,
     * bankvouvherno and oppaccountnumber, which FIELD_MAP maps the export columns onto.
     */
    public static final Set<String> BANK_STATEMENT_SELECT_FIELDS = new HashSet<String>() {
        {
            add("org");
            add("accountbank");
            add("currency");
            add("bankvouvherno");
            add("source");
            add("description");
            add("bizdate");
            add("debitamount");
            add("creditamount");
            add("oppunit");
            add("oppaccountnumber");
            add("oppbank");
            add("bankcheckflag");
            add(String.join(".", "accountbank", "bank"));
        }
    };
    /**
     * Fields to select when loading journal records; unlike the statement set it includes
     * sourcebillnumber, oppacctnumber and bookdate, which the export reads directly.
     */
    public static final Set<String> BANK_DAILY_SELECT_FIELDS = new HashSet<String>() {
        {
            add("org");
            add("accountbank");
            add("currency");
            add("source");
            add("description");
            add("bizdate");
            add("debitamount");
            add("creditamount");
            add("oppunit");
            add("oppbank");
            add("sourcebillnumber");
            add("oppacctnumber");
            add("bankcheckflag");
            add("bookdate");
            add(String.join(".", "accountbank", "bank"));
        }
    };

    /**
     * Export column order; each row map keeps this order and the 18 header titles follow the same
     * positions, so adding or moving a column means changing both.
     */
    private static final String[] EXPORT_FIELD_UNCHECK = {
            "org.number",
            "org.name",
            "accountbank.name",
            "accountbank.bankaccountnumber",
            "accountbank.bank.name",
            "currency.name",
            "datatype",
            "source",
            "sourcebillnumber",
            "description",
            "bizdate",
            "bookdate",
            "debitamount",
            "creditamount",
            "oppunit",
            "oppacctnumber",
            "oppbank",
            "bankcheckflag"};

    /**
     * KEY_BANK_CHECK and NO_FIELD are declared further down, but as compile-time String constants
     * their values are already available while this initializer runs.
     */
    private static Map<String, Map<String, String>> FIELD_MAP = Collections
            .unmodifiableMap(new HashMap<String, Map<String, String>>(4) {
                {
                    // Only the statement key has a remapping; a bankdaily lookup finds no entry,
                    // so journal fields are used unchanged.
                    put(KEY_BANK_CHECK, new HashMap<String, String>(16) {
                        {
                            put("sourcebillnumber", "bankvouvherno");
                            put("oppacctnumber", "oppaccountnumber");
                            // Statements have no booking date, so bookdate maps to the marker that
                            // makes the column export as "".
                            put("bookdate", NO_FIELD);
                        }
                    });
                }
            });
    public static final String KEY_BANK_DAILY = "bankdaily";
    public static final String KEY_BANK_CHECK = "bankcheck";
    private static final String FIELD_SEPARATOR = ".";
    private static final String NO_FIELD = "nofield";
    private static final String DATA_TYPE = "datatype";

    private UnCheckExportHelper() {
    }

    /**
     * Stateless shared instance; ExportFile uses it from worker threads.
     */
    private static final UnCheckExportHelper INSTANCE = new UnCheckExportHelper();
    /**
     * Records per batch when sizing the thread count; MAX_THREAD_COUNT caps it.
     */
    private static final int BATCH_SIZE = 600;
    private static final int MAX_THREAD_COUNT = 8;

    public static UnCheckExportHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 导出未核对数据，导出大批量数据时应使用，小批量不推荐
     */
    public void doExprotUnCheckBatch(List<Map<String, Object>> exportEntitySheet, String key, DynamicObject[] dynamicObjects) {
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return;
        }
        int length = dynamicObjects.length;
        int threadCount = getThreadCount(length);
        if (threadCount == 1) {
            doExprotUnCheck(exportEntitySheet, key, dynamicObjects);
            return;
        }
        ExportFile exportFile = new ExportFile(key);
        MultiThreadOperationExecutor multiThreadOperationExecutor = new MultiThreadOperationExecutor();
        List<Map<String, Object>> list = multiThreadOperationExecutor.doBatchOperation(Arrays.asList(dynamicObjects), threadCount, exportFile);
        exportEntitySheet.addAll(list);
    }

    private int getThreadCount(int length) {
        // Examples: 50 records gives 0 batches and at most 100, so 1 thread; 500 gives 0 but over
        // 100, so 4; 1800 gives 3, raised to 4; 3000 gives 5; 6000 gives 10, capped at 8.
        int count = length / BATCH_SIZE >= MAX_THREAD_COUNT ? MAX_THREAD_COUNT : length / BATCH_SIZE;

        if (count == 0) {
            if (length > 100) {
                return 4;
            }
            return 1;
        }

        if (count < 4) {
            return 4;
        }
        return count;
    }

    /**
     * 导出未核对数据
     */
    public void doExprotUnCheck(List<Map<String, Object>> exportEntitySheet, String key, DynamicObject[] dynamicObjects) {
        // The array is wrapped as a list view so both overloads share one loop.
        doExprotUnCheck(exportEntitySheet, key, Arrays.asList(dynamicObjects));
    }

    /**
     * 导出未核对数据
     */
    public void doExprotUnCheck(List<Map<String, Object>> exportEntitySheet, String key, List<DynamicObject> dynamicObjects) {
        if (EmptyUtil.isEmpty(dynamicObjects)) {
            return;
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Null entries are skipped, so the output can have fewer rows than the input.
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            Map<String, Object> details = new LinkedHashMap<>(EXPORT_FIELD_UNCHECK.length);

            for (String field : EXPORT_FIELD_UNCHECK) {
                // The datatype column comes from the key, not from the record, so every row in one
                // call gets the same label.
                if (DATA_TYPE.equals(field)) {
                    details.put(field, getDataType(key));
                } else {
                    // The column name is first remapped for the key; a NO_FIELD result means the
                    // column is exported as "".
                    String realField = getFieldIfMap(field, key);
                    if (NO_FIELD.equals(realField)) {
                        details.put(field, "");
                    } else {
                        Object value = getValue(dynamicObject, realField);
                        // Only the source column is converted, from its code to a label; all other
                        // values go out as read.
                        value = convertIfNeed(value, field);
                        details.put(field, value);
                    }
                }
            }
            // amtprecision is an extra key beyond the export columns, added only when the record
            // has a currency.
            DynamicObject currency = dynamicObject.getDynamicObject("currency");
            if (EmptyUtil.isNoEmpty(currency)) {
                details.put("amtprecision", currency.getInt("amtprecision"));
            }
            exportEntitySheet.add(details);
        }
    }

    private Object convertIfNeed(Object value, String field) {
        switch (field) {
            case "source":
                // The source value is cast to String, so the source field must hold a string or
                // null.
                return getSource((String) value);
            default:
                return value;
        }
    }

    private String getSource(String source) {
        // Source codes "1" to "4" become localised labels; any other code, or none, exports as "".
        switch (source == null ? "" : source) {
            case "1":
                return ResManager.loadKDString("手工录入", "UnCheckExportHelper_01", "fi-cas-formplugin", new Object[0]);
            case "2":
                return ResManager.loadKDString("单据生成", "UnCheckExportHelper_02", "fi-cas-formplugin", new Object[0]);
            case "3":
                return ResManager.loadKDString("标准导入", "UnCheckExportHelper_03", "fi-cas-formplugin", new Object[0]);
            case "4":
                return ResManager.loadKDString("凭证登账", "UnCheckExportHelper_04", "fi-cas-formplugin", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Any key other than the two constants gives an empty data-type label.
     */
    private Object getDataType(String key) {
        switch (key) {
            case KEY_BANK_CHECK:
                return ResManager.loadKDString("银行对账单", "UnCheckExportHelper_05", "fi-cas-formplugin", new Object[0]);
            case KEY_BANK_DAILY:
                return ResManager.loadKDString("银行日记账", "UnCheckExportHelper_06", "fi-cas-formplugin", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Dotted paths are walked one segment at a time; for example "accountbank.bank.name" reads
     * accountbank, then recurses with "bank.name", then "name". If a segment is null or not a
     * DynamicObject, that segment's value is returned as the result.
     */
    private Object getValue(DynamicObject dynamicObject, String field) {
        Object value = null;
        if (field.contains(".")) {
            String[] split = field.split("\\.");
            value = getObject(dynamicObject, split[0]);
            String restName = getRestName(split);
            if (EmptyUtil.isNoEmpty(restName) && value instanceof DynamicObject) {
                DynamicObject dObj = (DynamicObject) value;
                value = getValue(dObj, restName);
            }
        } else {
            value = getObject(dynamicObject, field);
        }
        return value;
    }

    /**
     * Any exception from get, such as a property the record does not have, is logged and yields
     * null, so one bad field does not stop the export.
     */
    private Object getObject(DynamicObject dynamicObject, String field) {
        Object value = null;
        try {
            value = dynamicObject.get(field);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return value;
    }

    /**
     * Rejoins every segment after the first; for example ["accountbank","bank","name"] gives
     * "bank.name", and a single segment gives "".
     */
    private String getRestName(String[] split) {
        if (split.length == 1) {
            return "";
        }
        if (split.length == 2) {
            return split[split.length - 1];
        }
        String[] range = Arrays.copyOfRange(split, 1, split.length);
        return String.join(FIELD_SEPARATOR, range);
    }

    /**
     * Falls back to the column name when the key has no map or the map has no non-empty entry; for
     * example, with bankcheck, "oppacctnumber" becomes "oppaccountnumber".
     */
    private String getFieldIfMap(String field, String key) {
        Map<String, String> stringMap = FIELD_MAP.get(key);
        if (Objects.isNull(stringMap)) {
            return field;
        }
        String name = stringMap.get(field);
        if (EmptyUtil.isEmpty(name)) {
            return field;
        }
        return name;
    }

    /**
     * 导出未核对数据的表头
     */
    public static String[] getExportUnCheckHeadTitle() {
        // Titles are in the same order as EXPORT_FIELD_UNCHECK; the datatype title sits at the
        // seventh position to match.
        return new String[]{
                ResManager.loadKDString("组织编码", "UnCheckExportHelper_07", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("组织名称", "UnCheckExportHelper_08", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("账户名称", "UnCheckExportHelper_09", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("银行账号", "UnCheckExportHelper_10", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("银行类别", "UnCheckExportHelper_11", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("币种", "UnCheckExportHelper_12", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("数据类型", "UnCheckExportHelper_13", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("数据来源", "UnCheckExportHelper_14", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("单据编号/明细流水号", "UnCheckExportHelper_15", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("摘要", "UnCheckExportHelper_16", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("业务日期/交易日期", "UnCheckExportHelper_17", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("记账日期", "UnCheckExportHelper_18", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("借方金额", "UnCheckExportHelper_19", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("贷方金额", "UnCheckExportHelper_20", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("对方户名", "UnCheckExportHelper_21", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("对方账号", "UnCheckExportHelper_22", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("对方开户行", "UnCheckExportHelper_23", "fi-cas-formplugin", new Object[0]),
                ResManager.loadKDString("对账标识码", "UnCheckExportHelper_24", "fi-cas-formplugin", new Object[0])};

    }

    /**
     * One batch operation for the executor; it holds only the key, and each call builds and
     * returns its own result list.
     */
    static class ExportFile implements MultiThreadOperationExecutor.MultiThreadOperation<DynamicObject, Map<String, Object>> {

        private String key;

        public ExportFile(String key) {
            this.key = key;
        }

        @Override
        public List<Map<String, Object>> doOperation(List<DynamicObject> dataList) {
            List<Map<String, Object>> result = new ArrayList<>(dataList.size());
            // INSTANCE has no instance fields, so concurrent batches share no mutable state
            // through it.
            INSTANCE.doExprotUnCheck(result, this.key, dataList);
            return result;
        }
    }
}
