/*
 * Validates and normalises one imported bill held as a map of field values, writing defaults,
 * totals and converted amounts back into that same map so later import steps see them. The
 * constructors take the map plus an options map, whose "importtype" and "KeyFields" entries drive
 * the overwrite checks. checkOrg must run before the org-dependent steps: it sets orgId and the
 * base currency fields and puts "basecurrency" into the data, which checkExchangeRate and
 * checkOpenOrg then rely on. Header checks throw a KDBizException naming the field, while entry
 * checks take a zero-based row and report it one-based, so row 0 reads as row 1.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityMetadataUtils;

import org.apache.commons.lang3.StringUtils;

public class BaseImportService {
    /**
     * Field values of the bill being imported: header fields are plain values or JSON objects for
     * referenced data, and entry fields are JSON arrays of row objects. The check methods both
     * read and write this map.
     */
    protected Map<String, Object> data = null;
    protected String importtype = null;
    private String entityKey;
    /**
     * Per-field cache of reference records keyed by an inner string; this class itself only hands
     * it out through getCachedF7.
     */
    protected Map<String, Map<String, DynamicObject>> cachedF7 = new HashMap<>();
    protected long orgId = 0L;
    protected long baseCurrencyId = 0L;
    /**
     * Stays 2 until checkOrg replaces it with the amount precision of the org's base currency.
     */
    protected int baseCurrencyPrecision = 2;
    /**
     * Filled by toSumAmt and handed out by getSumMap.
     */
    private Map<String, Map<String, BigDecimal>> sumMap = new HashMap<>();
    protected ImportHelper importHelper;
    private MainEntityType dt;
    /**
     * Comma-separated field names from the "KeyFields" option, used to find an existing bill to
     * overwrite or update.
     */
    private String keyFields;

    /**
     * Leaves entityKey, importHelper and dt unset, so methods that use them, such as checkOrg,
     * checkExchangeRate and checkTextLength, need the three-argument constructor.
     */
    @Deprecated
    public BaseImportService(Map<String, Object> data, Map<String, Object> option) {
        this.data = data;
        this.importtype = (String) option.get("importtype");
        this.keyFields = (String) option.get("KeyFields");
    }

    public BaseImportService(String entityKey, Map<String, Object> data, Map<String, Object> option) {
        this.data = data;
        this.importtype = (String) option.get("importtype");
        this.entityKey = entityKey;
        this.importHelper = new ImportHelper(entityKey, data);
        // Entity metadata kept so checkTextLength can look up each header field's property.
        this.dt = MetadataServiceHelper.getDataEntityType(entityKey);
        this.keyFields = (String) option.get("KeyFields");
    }

    /**
     * Checks that the imported bank matches the bank recorded on the imported account, and checks
     * nothing unless both JSON objects are non-empty. Each JSON holds its value under the key
     * named by its own "importprop" entry, so each value is read in two steps.
     */
    public void checkBankAndAcctBank(JSONObject acctBankJson, JSONObject bankJson, boolean isPay) {
        boolean isThrowErr = false;
        if (EmptyUtil.isNoEmpty(acctBankJson) && EmptyUtil.isNoEmpty(bankJson)) {
            String acctNum = acctBankJson.getString(acctBankJson.getString("importprop"));
            DynamicObject acctBankDy = QueryServiceHelper.queryOne("bd_accountbanks", "bank", new QFilter[]{new QFilter("bankaccountnumber", "=", acctNum)});
            String bankNumber = bankJson.getString(bankJson.getString("importprop"));
            DynamicObject bankDy = QueryServiceHelper.queryOne("bd_finorginfo", "id", new QFilter[]{new QFilter("number", "=", bankNumber)});
            // Throws when either lookup finds no record or when the ids differ, e.g. account bank
            // 100 against bank 200 fails, and 100 against 100 passes.
            if (EmptyUtil.isNoEmpty(acctBankDy) && EmptyUtil.isNoEmpty(bankDy)) {
                long acctBankId = acctBankDy.getLong("bank");
                long bankId = bankDy.getLong("id");
                if (acctBankId != bankId) {
                    isThrowErr = true;
                }
            } else if (EmptyUtil.isEmpty(acctBankDy) || EmptyUtil.isEmpty(bankDy)) {
                isThrowErr = true;
            }
        }

        if (isThrowErr) {
            // isPay only picks the payer or payee wording of the message.
            if (isPay) {
                throw new KDBizException(String.format(ResManager.loadKDString("引入的付款银行不是付款账号的开户行，请修改。", "CAS-E-124481", "fi-cas-formplugin"), "org"));
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("引入的收款银行不是收款账号的开户行，请修改。", "CAS-E-755628", "fi-cas-formplugin"), "org"));
            }
        }
    }

    public void checkOrg() throws Exception {
        // Resolves the org reference from the data through ImportHelper at index 0.
        DynamicObject org = this.importHelper.loadBasedata("org", 0);
        if (org == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), "org"));
        } else {
            // orgId must be set here, before the period and currency lookups keyed by it and
            // before checkOpenOrg, which passes it as the scope of its org query.
            this.orgId = (Long) org.getPkValue();
            String startPeriodId = SystemStatusCtrolHelper.getStartPeriod(this.orgId).getString("id");
            if (startPeriodId == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("组织“%s”尚未进行初始设置，不能导入数据。", "BaseImportService_0", "fi-cas-formplugin"), org.getString("name")));
            } else {
                DynamicObject baseCurrency = SystemStatusCtrolHelper.getStandardCurrency(this.orgId);
                this.baseCurrencyId = Long.parseLong(baseCurrency.getString("id"));
                this.baseCurrencyPrecision = Integer.parseInt(baseCurrency.getString("amtprecision"));
                // Written as {"number": ...} so checkExchangeRate can resolve "basecurrency" the
                // same way as any other imported reference.
                JSONObject jsonBaseCurrency = new JSONObject();
                jsonBaseCurrency.put("number", baseCurrency.getString("number"));
                this.data.put("basecurrency", jsonBaseCurrency);
                this.checkOpenOrg(org);
            }
        }
    }

    public void checkNull(String field, String name) throws Exception {
        // Only a missing or null value throws; an empty string passes.
        Object value = this.data.get(field);
        if (value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name));
        }
    }

    /**
     * Throws on a required value that is missing or on a string longer than maxLength, e.g.
     * maxLength 10 rejects an 11-character value but accepts 10 characters. An absent optional
     * value is replaced by defaultValue when one is given.
     */
    public void checkText(String field, String name, boolean isNull, int maxLength, String defaultValue) throws Exception {
        String value = (String) this.data.get(field);
        if (isNull && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name));
        } else if (value != null && value.length() > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s超过最大长度%2$s。", "BaseImportService_2", "fi-cas-formplugin"), name, maxLength));
        } else {
            if (value == null && defaultValue != null) {
                this.data.put(field, defaultValue);
            }
        }
    }

    public void checkDate(String field, String name, boolean isNull, Date minDate, Date maxDate, Date defaultValue) throws Exception {
        String strValue = (String) this.data.get(field);
        // Dates are read in yyyy-MM-dd form.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date value = df.parse(strValue);
        if (isNull && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name));
        } else if (minDate != null && value.compareTo(minDate) < 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能早于当前日期%2$s。", "BaseImportService_3", "fi-cas-formplugin"), name, df.format(minDate)));
        } else if (maxDate != null && value.compareTo(maxDate) >= 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s不能晚于启用日期%2$s。", "BaseImportService_4", "fi-cas-formplugin"), name, df.format(maxDate)));
        } else {
            if (value == null && defaultValue != null) {
                // The default is stored as a Date object, not as a yyyy-MM-dd string.
                this.data.put(field, defaultValue);
            }
        }
    }

    public void checkEnum(String field, String name, boolean isNull, String[] validValues, String defaultValue) throws Exception {
        String value = (String) this.data.get(field);
        if (isNull && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name));
        } else {
            if (value != null) {
                boolean matched = false;

                // Matching is exact and case-sensitive, so with validValues {"A","B"} the value
                // "a" throws.
                for (int i = 0; i < validValues.length; ++i) {
                    if (value.equals(validValues[i])) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s输入值%2$s不存在。", "BaseImportService_5", "fi-cas-formplugin"), name, value));
                }
            }

            // Defaults are applied after validation, so a default outside validValues is stored
            // without being checked.
            if (value == null && defaultValue != null) {
                this.data.put(field, defaultValue);
            }

        }
    }

    /**
     * Same behaviour as checkF7: a missing optional value becomes {"number": defaultValue}, and a
     * present value's contents are not inspected.
     */
    public void checkCurrency(String field, String name, boolean isNull, String defaultValue) throws Exception {
        JSONObject value = (JSONObject) this.data.get(field);
        if (isNull && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name));
        } else {
            if (value == null && defaultValue != null) {
                value = new JSONObject();
                value.put("number", defaultValue);
                this.data.put(field, value);
            }

        }
    }

    public void checkF7(String field, String name, boolean isNull, String defaultValue) throws Exception {
        JSONObject value = (JSONObject) this.data.get(field);
        if (isNull && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name));
        } else {
            if (value == null && defaultValue != null) {
                value = new JSONObject();
                value.put("number", defaultValue);
                this.data.put(field, value);
            }

        }
    }

    /**
     * Entry checks work on one row object and prefix their messages with the one-based row, so row
     * 2 is reported as row 3.
     */
    public void checkEntryNull(String field, String name, JSONObject entry, int row) throws Exception {
        Object value = entry.get(field);
        if (value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), row + 1, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name)));
        }
    }

    /**
     * Same length and default rules as checkText, applied to the row object instead of the header
     * map.
     */
    public void checkEntryText(String field, String name, JSONObject entry, int row, boolean isNull, int maxLength, String defaultValue) throws Exception {
        String value = (String) entry.get(field);
        if (isNull && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), row + 1, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name)));
        } else if (value != null && value.length() > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), row + 1, String.format(ResManager.loadKDString("%1$s超过最大长度%2$s。", "BaseImportService_2", "fi-cas-formplugin"), name, maxLength)));
        } else {
            if (value == null && defaultValue != null) {
                entry.put(field, defaultValue);
            }
        }
    }

    public void checkEntryDate(String field, String name, JSONObject entry, int row, boolean isNull, Date minDate, Date maxDate, Date defaultValue) throws Exception {
        String strValue = (String) entry.get(field);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date value = df.parse(strValue);
        if (isNull && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), row + 1, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name)));
        } else if (minDate != null && value.compareTo(minDate) < 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), row + 1, String.format(ResManager.loadKDString("%1$s不能早于日期%2$s。", "BaseImportService_10", "fi-cas-formplugin"), name, df.format(minDate))));
        } else if (maxDate != null && value.compareTo(maxDate) > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), row + 1, String.format(ResManager.loadKDString("“%1$s”不能晚于日期“%2$s”。", "BaseImportService_11", "fi-cas-formplugin"), name, df.format(maxDate))));
        } else {
            if (value == null && defaultValue != null) {
                entry.put(field, defaultValue);
            }

        }
    }

    /**
     * Same matching and default rules as checkEnum, with the row-prefixed message.
     */
    public void checkEntryEnum(String field, String name, JSONObject entry, int row, boolean isNull, String[] validValues, String defaultValue) throws Exception {
        String value = (String) entry.get(field);
        if (isNull && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), row + 1, String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name)));
        } else {
            if (value != null) {
                boolean matched = false;

                for (int i = 0; i < validValues.length; ++i) {
                    if (value.equals(validValues[i])) {
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行分录，%2$s", "BaseImportService_8", "fi-cas-formplugin"), row + 1, String.format(ResManager.loadKDString("%1$s输入值%2$s不存在。", "BaseImportService_5", "fi-cas-formplugin"), name, value)));
                }
            }

            if (value == null && defaultValue != null) {
                entry.put(field, defaultValue);
            }

        }
    }

    public void checkEntryF7(String field, String name, JSONObject entry, int row, boolean isNull, String defaultValue) throws Exception {
        JSONObject value = (JSONObject) entry.get(field);
        // Unlike the other entry checks, this message carries no row number.
        if (isNull && value == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空。", "BaseImportService_1", "fi-cas-formplugin"), name));
        } else {
            if (value == null && defaultValue != null) {
                value = new JSONObject();
                value.put("number", defaultValue);
                entry.put(field, value);
            }

        }
    }

    /**
     * Null becomes zero, a BigDecimal is returned as is, and anything else is parsed from its
     * toString, e.g. Integer 5 gives 5 and "1.50" gives 1.50 with its scale kept. Text that is not
     * a number makes the BigDecimal constructor throw NumberFormatException.
     */
    public BigDecimal parseBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        } else {
            return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        }
    }

    public void checkExchangeRate() throws Exception {
        // Both references are resolved through ImportHelper; "basecurrency" is present only after
        // checkOrg has put it into the data.
        DynamicObject currency = this.importHelper.loadBasedata("currency", 0);
        DynamicObject baseCurrency = this.importHelper.loadBasedata("basecurrency", 0);
        if (currency != null && baseCurrency != null && currency.getPkValue().equals(baseCurrency.getPkValue())) {
            // A currency equal to the base currency always gets rate "1", replacing any imported
            // rate.
            this.data.put("exchangerate", "1");
        } else {
            BigDecimal value = this.importHelper.getBigDecimal("exchangerate");
            DynamicObject exratetable = this.importHelper.loadBasedata("exratetable");
            // An imported rate is kept as given; only a missing one is looked up.
            if (value == null) {
                // The rate date falls back from exratedate to bizdate to the current date, e.g.
                // with exratedate absent and bizdate present, bizdate is used.
                Date exratedate = DateUtils.getCurrentDate();
                Object exratedateobj = this.data.get("exratedate");
                Object bizDate = this.data.get("bizdate");
                if (exratedateobj != null) {
                    exratedate = DateUtils.stringToDate(String.valueOf(exratedateobj), "yyyy-MM-dd");
                } else if (bizDate != null) {
                    exratedate = DateUtils.stringToDate(String.valueOf(bizDate), "yyyy-MM-dd");
                }

                if (currency != null) {
                    // An absent rate table is passed as 0, and the lookup also uses baseCurrencyId
                    // and orgId from checkOrg. No rate is written when the currency itself is
                    // absent.
                    BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(currency.getLong("id"), this.baseCurrencyId, this.orgId, exratedate, exratetable == null ? 0L : exratetable.getLong("id"));
                    this.data.put("exchangerate", exchangeRate.toPlainString());
                }

            }
        }
    }

    /**
     * Returns true when str is too long, not when it fits: "abc" with limit 2 gives true.
     */
    public boolean checkLength(String str, int limit) {
        return str.length() > limit;
    }

    /**
     * For each pair in keyNums, sums the entry column named by the key over all rows and stores
     * the total in the header field named by the value, counting rows without that column as zero.
     * Example: key "e_amount" and value "amount" over rows 10, 5.5 and one row lacking e_amount
     * give amount 15.5.
     */
    public void toSumAmt(Map<String, String> keyNums, JSONArray entryData) {
        Map<String, BigDecimal> mapNum = new HashMap();
        if (keyNums.size() != 0) {
            Set<Entry<String, String>> entrySet = keyNums.entrySet();
            Iterator iterator = entrySet.iterator();

            while (true) {
                while (iterator.hasNext()) {
                    Entry<String, String> en = (Entry) iterator.next();
                    String amtKey = en.getKey();
                    String value = en.getValue();
                    // With null or empty entryData nothing is written, so header totals keep their
                    // imported values.
                    if (entryData != null && entryData.size() != 0) {
                        BigDecimal sumAmt = BigDecimal.ZERO;

                        for (int i = 0; i < entryData.size(); ++i) {
                            JSONObject row = (JSONObject) entryData.get(i);
                            BigDecimal rowAmt = row.getBigDecimal(amtKey);
                            if (rowAmt != null) {
                                sumAmt = sumAmt.add(rowAmt);
                            }
                        }

                        // mapNum is one map shared by every key in this call, so each sumMap entry
                        // made here points to the same map holding all totals computed so far.
                        mapNum.put(value, sumAmt);
                        this.sumMap.put(amtKey, mapNum);
                        this.data.put(value, sumAmt);
                    }
                }

                return;
            }
        }

    }

    /**
     * summarys maps a header amount key to its total and entrys maps the same key to the entry
     * columns it sums; the first zero total throws and ends the check. Null totals are skipped.
     */
    public void isZero(HashMap<String, String[]> entrys, HashMap<String, BigDecimal> summarys) throws Exception {
        Iterator iterator = summarys.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, BigDecimal> entry = (Entry) iterator.next();
            String billAmtkey = entry.getKey();
            BigDecimal billAmt = entry.getValue();
            if (billAmt != null) {
                String[] entryAmtkeys = entrys.get(billAmtkey);
                // compareTo ignores scale, so 0.00 also counts as zero.
                if (BigDecimal.ZERO.compareTo(billAmt) == 0) {
                    StringBuilder builder = new StringBuilder();

                    // Joins the column names with "、" and appends the header key, e.g. columns
                    // {"e_a","e_b"} and key "amount" give "e_a、e_b", then the sum text, "amount"
                    // and the is-zero text.
                    for (int i = 0; i < entryAmtkeys.length; ++i) {
                        if (i == entryAmtkeys.length - 1) {
                            builder.append(entryAmtkeys[i]).append(ResManager.loadKDString("合计即", "BaseImportService_12", "fi-cas-formplugin")).append(billAmtkey).append(ResManager.loadKDString("为零，无效导入。", "BaseImportService_13", "fi-cas-formplugin"));
                        } else {
                            builder.append(entryAmtkeys[i]).append('、');
                        }
                    }

                    throw new KDBizException(builder.toString());
                }
            }
        }

    }

    /**
     * With a row object the conversion stays within that row; with null it reads and writes header
     * fields instead. The product is not rounded, e.g. rate 6.5 times 100.00 gives 650.000.
     */
    public void toLocalAmt(String nameKey, String toNameKey, JSONObject data) {
        // The rate is read from the header data, so checkExchangeRate has to have run for it to be
        // set.
        BigDecimal exchangeRate = this.importHelper.getBigDecimal("exchangerate");
        if (data != null) {
            BigDecimal amt = data.getBigDecimal(nameKey);
            if (amt != null) {
                data.put(toNameKey, exchangeRate.multiply(amt));
            }
        } else {
            BigDecimal amt = (BigDecimal) this.data.get(nameKey);
            if (amt != null) {
                this.data.put(toNameKey, exchangeRate.multiply(amt));
            }
        }
    }

    /**
     * Walks every header field and applies checkText, or checkEntryText for each entry row, using
     * the length and must-input settings from entity metadata. Fields whose property is neither
     * text nor entry are left alone.
     */
    public void checkTextLength() throws Exception {
        Set<Entry<String, Object>> dataSet = data.entrySet();
        Iterator<Entry<String, Object>> iterator = dataSet.iterator();
        while (iterator.hasNext()) {
            Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            Object value = next.getValue();
            DynamicProperty p = null;
            // rowNum and attachmentpanel are skipped before any metadata lookup.
            if ("rowNum".equals(key) || "attachmentpanel".equals(key)) {
                continue;
            }
            p = EntityMetadataUtils.getProperty(dt, key);
            if (p instanceof TextProp) {
                TextProp textProp = (TextProp) p;
                // billno is only length-checked here and never treated as required.
                if ("billno".equals(key)) {
                    checkText(key, textProp.getDisplayName().getLocaleValue(), false, textProp.getMaxLenth(), null);
                } else {
                    checkText(key, textProp.getDisplayName().getLocaleValue(), textProp.isMustInput(), textProp.getMaxLenth(), null);
                }
            } else if (p instanceof EntryProp) {
                JSONArray entryData = (JSONArray) value;
                Set<String> entryKeySet;
                for (int i = 0; i < entryData.size(); i++) {
                    JSONObject row = entryData.getJSONObject(i);
                    entryKeySet = row.keySet();
                    Iterator<String> entryKeyIterator = entryKeySet.iterator();
                    while (entryKeyIterator.hasNext()) {
                        String entryKey = entryKeyIterator.next();
                        DynamicProperty entryFieldProperty = null;
                        //字段不属于父单据，属于分录。
                        try {
                            if ("rowNum".equals(entryKey)) {
                                continue;
                            }
                            // Entry fields are looked up against the entity key; a failed lookup
                            // is logged and the field is skipped, since a null property is not a
                            // TextProp.
                            entryFieldProperty = EntityMetadataUtils.getProperty(entityKey, entryKey);
                        } catch (Exception e) {
                            logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                        }
                        if (entryFieldProperty instanceof TextProp) {
                            TextProp entryTextProp = (TextProp) entryFieldProperty;
                            checkEntryText(entryKey, entryTextProp.getDisplayName().getLocaleValue(), row, i, entryTextProp.isMustInput(), entryTextProp.getMaxLenth(), null);
                        }
                    }
                }
            }

        }

    }

    /**
     * @description 检查单据状态，是否是暂存
     */
    public void checkBillStatus() {
        // Looks up an existing bill by billno: no bill found passes as a new bill, and any status
        // other than "A" throws.
        String billNo = (String) this.data.get("billno");
        QFilter qFilter = new QFilter("billno", "=", billNo);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.entityKey, "billno,billstatus", new QFilter[]{qFilter});
        if (EmptyUtil.isNoEmpty(dynamicObject)) {
            String billstatus = dynamicObject.getString("billstatus");
            if (!"A".equals(billstatus)) {
                throw new KDBizException(ResManager.loadKDString("单据处于非暂存状态时，不可修改。", "BaseImportService_14", "fi-cas-formplugin"));
            }
        }
    }

    public void checkBillStatusByKeyFields() {
        // Runs only for the override and overridenew import types; other types pass unchecked.
        if ("override".equals(importtype) || "overridenew".equals(importtype)) {

            QFilter qFilter = null;
            // Key fields with no value are skipped and the rest are joined with AND, e.g.
            // KeyFields "billno,org" with only billno present filters on billno alone.
            for (String field : keyFields.split(",")) {
                if (!StringUtils.isBlank(field)) {
                    Object val = data.get(field);
                    if (val == null) {
                        continue;
                    }
                    // id is compared as a long, and all other key fields are compared as strings.
                    if ("id".equals(field))
                        val = Long.parseLong(val.toString());
                    else
                        val = val.toString();
                    if (qFilter == null) {
                        qFilter = new QFilter(field, "=", val);
                    } else {
                        qFilter.and(field, "=", val);
                    }
                }
            }

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(this.entityKey, "billno,billstatus", new QFilter[]{qFilter});
            // A single match must have status "A", no match passes, and several matches throw with
            // their bill numbers joined by commas.
            if (dynamicObjects.length == 1) {
                String billstatus = dynamicObjects[0].getString("billstatus");
                if (!"A".equals(billstatus)) {
                    throw new KDBizException(ResManager.loadKDString("单据处于非暂存状态时，不可修改。", "BaseImportService_14", "fi-cas-formplugin"));
                }
            } else if (dynamicObjects.length > 1) {
                String msg = ResManager.loadKDString("存在多条满足唯一主键覆盖条件的数据：%s，请修改后重新导入。", "BaseImportService_15", "fi-cas-formplugin",
                        Arrays.stream(dynamicObjects).map(d -> d.getString("billno")).collect(Collectors.joining(",")));
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * 核算组织是否在范围内
     */
    private void checkOpenOrg(DynamicObject org) {
        // A missing or empty openorg means there is nothing to validate.
        JSONObject openOrg = (JSONObject) data.get("openorg");
        if (openOrg == null || openOrg.isEmpty()) {
            return;
        }

        // The allowed orgs are the bill's org when it is itself an accounting org, plus every
        // fromorg that getOrgRelation links to it.
        Set<Long> setOrgIds = new HashSet<>(10);
        // 业务单据本身就是核算组织
        if (isOpenOrg(org)) {
            setOrgIds.add(org.getLong("id"));
        }
        // 业务组织与核算组织关系表
        DynamicObjectCollection dCollection = getOrgRelation(org);
        if (dCollection != null && !dCollection.isEmpty()) {
            for (DynamicObject obj : dCollection) {
                setOrgIds.add(obj.getLong("fromorg"));
            }
        }
        QFilter idFilter = new QFilter("id", "in", setOrgIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        // Keeps only enabled orgs with status "C"; the orgId set by checkOrg scopes the base data
        // query.
        DynamicObjectCollection openOrgs = BaseDataServiceHelper.queryBaseData("bos_org", orgId, idFilter.and(enableFilter).and(statusFilter), "id, name, number");
        // 优先级：编码>名称>内码
        if (openOrg.containsKey("number")) {
            String number = (String) openOrg.get("number");
            Set<String> numberSet = openOrgs.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
            if (!numberSet.contains(number)) {
                // A failed match clears openorg and logs a warning instead of throwing, so the
                // import continues without it.
                data.put("openorg", null);
                logger.warn("核算组织{}范围校验不通过。", number);
            }
        } else if (openOrg.containsKey("name")) {
            String name = (String) openOrg.get("name");
            Set<String> nameSet = openOrgs.stream().map(o -> o.getString("name")).collect(Collectors.toSet());
            if (!nameSet.contains(name)) {
                data.put("openorg", null);
                logger.warn("核算组织{}范围校验不通过。", name);
            } else {
                // A name match fills in the org number; if several allowed orgs share the name,
                // the last one visited wins.
                openOrgs.forEach(o -> {
                    if (name.equals(o.getString("name"))) {
                        openOrg.put("number", o.getString("number"));
                        data.put("openorg", openOrg);
                    }
                });
            }
        } else if (openOrg.containsKey("id")) {
            // Ids are compared as strings, so a numeric id and its text form both match.
            String id = String.valueOf(openOrg.get("id"));
            Set<String> idSet = openOrgs.stream().map(o -> String.valueOf(o.getLong("id"))).collect(Collectors.toSet());
            if (!idSet.contains(id)) {
                data.put("openorg", null);
                logger.warn("核算组织{}范围校验不通过。", id);
            } else {
                openOrgs.forEach(o -> {
                    if (id.equals(String.valueOf(o.getLong("id")))) {
                        openOrg.put("number", o.getString("number"));
                        openOrg.put("name", o.getString("name"));
                        data.put("openorg", openOrg);
                    }
                });
            }
        } else {
            // An openorg with none of the three keys is cleared.
            data.put("openorg", null);
        }
    }

    /**
     * 是否核算组织
     */
    public boolean isOpenOrg(DynamicObject org) {
        // Re-reads the org by id and returns its fisaccounting flag; a null org or no matching
        // record gives false.
        if (org == null) {
            return false;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", org.get("id"))};
        org = QueryServiceHelper.queryOne("bos_org", "id,fisaccounting", qFilters);
        if (org == null) {
            return false;
        }
        return org.getBoolean("fisaccounting");
    }

    /**
     * 获取组织关系
     *
     * @return 当前组织对应的核算组织
     */
    public DynamicObjectCollection getOrgRelation(DynamicObject org) {
        // Runs two queries: first the type relation with fromtype "10" and totype "08", then the
        // org relations of that type whose toorg is this org. Returns null, not an empty
        // collection, when org is null or no such type relation exists.
        if (org == null) {
            return null;
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("fromtype", "=", "10"),
                new QFilter("totype", "=", "08")
        };
        DynamicObject relation = QueryServiceHelper.queryOne("bos_org_typerelation", "id", qFilters);
        DynamicObjectCollection relationCol = null;
        if (relation != null) {
            qFilters = new QFilter[]{new QFilter("typerelation", "=", relation.get("id")),
                    new QFilter("toorg", "=", org.get("id"))
            };
            relationCol = QueryServiceHelper.query("bos_org_orgrelation", "fromorg", qFilters);
        }
        return relationCol;
    }

    /**
     * Returns the live map, so totals from later toSumAmt calls show through.
     */
    public Map<String, Map<String, BigDecimal>> getSumMap() {
        return sumMap;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public String getImporttype() {
        return importtype;
    }

    public Map<String, Map<String, DynamicObject>> getCachedF7() {
        return cachedF7;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getBaseCurrencyId() {
        return baseCurrencyId;
    }

    public int getBaseCurrencyPrecision() {
        return baseCurrencyPrecision;
    }

    /**
     * 根据唯一主键字段查询，源单类型不为空的，则不支持引入修改
     */
    public void queryCheck() {
        // Without key fields there is no lookup. Each key field's value is cast to String, and all
        // key filters must hold together.
        if (EmptyUtil.isEmpty(keyFields))
            return;

        String[] splits = keyFields.split(",");
        List<QFilter> qFilters = new ArrayList<>(splits.length);
        for (String key : splits) {
            if (EmptyUtil.isEmpty(key))
                continue;
            String value = (String) data.get(key);
            QFilter qFilter = new QFilter(key, "=", value);
            qFilters.add(qFilter);
        }

        // Takes one matching bill: update is blocked when its sourcebilltype is set, and passes
        // when no bill matches.
        DynamicObject queryOne = QueryServiceHelper.queryOne(entityKey, "billno, sourcebilltype", qFilters.toArray(new QFilter[0]));
        if (EmptyUtil.isNoEmpty(queryOne)) {
            String sourceBillType = queryOne.getString("sourcebilltype");
            if (EmptyUtil.isNoEmpty(sourceBillType)) {
                throw new KDBizException(ResManager.loadKDString("待更新单据的“源单类型”值不为空，不允许引入更新。", "BaseImportService_16", "fi-cas-formplugin"));
            }
        }
    }

    /**
     * Used by checkTextLength and checkOpenOrg.
     */
    private static Log logger = LogFactory.getLog(BaseImportService.class);
}
