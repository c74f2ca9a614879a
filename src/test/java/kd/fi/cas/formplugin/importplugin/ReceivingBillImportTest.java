/*
 * Tests importing receiving bills (cas_recbill) in single and batch mode: currency and
 * exchange-rate derivation, amount totals, payer and bank resolution, per-row validation messages,
 * override rules, open-org clearing and batch sizing. setUp makes O1 an accounting org initialised
 * with CNY as standard currency, with a rate table quoting USD to CNY at 7. It also adds an
 * uninitialised org O2, a receiving type, a customer, and account 6222 opened at bank B1. Each
 * imported row starts from ROW, and row() changes only the named fields, so every faulty row
 * differs from the good one in a single place.
 */
package kd.fi.cas.formplugin.importplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stubs.host.Host;
import stubs.host.Imports;
import stubs.host.Store;

class ReceivingBillImportTest {
    /**
     * The good row is in USD with the account looked up by its number. The first entry line has
     * receivable 100 and discount 10, and the second has only an actual amount of 50.
     */
    private static final String ROW = "{org:{number:'O1'}, bizdate:'2026-12-01', receivingtype:{number:'RT1'},"
            + " payertype:'bd_customer', payername:'客户甲', currency:{number:'USD'},"
            + " accountbank:{importprop:'bankaccountnumber', bankaccountnumber:'6222'},"
            + " entry:[{e_receivableamt:100, e_discountamt:10, e_fee:0}, {e_actamt:50}]}";
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject customer;
    private DynamicObject bank;

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.login(1L);
        // O1 carries the accounting flag and status and gets an initialisation record below. O2
        // has neither, so its rows are refused.
        org = Host.add("bos_org", "number", "O1", "name", "总公司", "fisaccounting", true, "enable", "1", "status", "C");
        Host.add("bos_org", "number", "O2", "name", "分公司");
        cny = Host.add("bd_currency", "number", "CNY", "amtprecision", 2);
        DynamicObject usd = Host.add("bd_currency", "number", "USD", "amtprecision", 2);
        DynamicObject table = Host.add("bd_exratetable", "name", "基准汇率表");
        // One USD to CNY rate of 7 in the table used by O1's initialisation. The bill's exchange
        // rate is expected to come from here.
        Host.add("bd_exrate", "exratetable", table.getPkValue(), "orgcur", usd.getPkValue(), "cur", cny.getPkValue(),
                "excval", new BigDecimal("7"), "quotetype", false, "effectdate", java.sql.Date.valueOf("2026-01-01"));
        Host.add("cas_cashmgtinit", "org", org.getPkValue(), "standardcurrency", cny.getPkValue(),
                "startperiod", Host.add("bd_period", "name", "2026-01").getPkValue(), "exratetable", table.getPkValue());
        Host.add("cas_receivingtype", "number", "RT1");
        customer = Host.add("bd_customer", "number", "C1", "name", "客户甲");
        bank = Host.add("bd_finorginfo", "number", "B1");
        Host.add("bd_finorginfo", "number", "B2");
        // Account 6222 is opened at B1, so B1 is the only payee bank a row may name.
        Host.add("bd_accountbanks", "bankaccountnumber", "6222", "bank", bank.getPkValue());
    }

    /** The good row with these fields changed (null: left out). */
    private static JSONObject row(String changes) {
        JSONObject row = JSON.parseObject(ROW);
        JSON.parseObject(changes).forEach((key, value) -> {
            if (value == null) {
                row.remove(key);
            } else {
                row.put(key, value);
            }
        });
        return row;
    }

    /**
     * KeyFields billno is the key an override uses to find the existing bill.
     */
    private static Map<String, Object> option(String importType) {
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        option.put("KeyFields", "billno");
        return option;
    }

    /**
     * Gathers the messages of every row into one list.
     */
    private static List<String> messages(Imports.Result result) {
        List<String> messages = new ArrayList<>();
        result.logs.values().forEach(messages::addAll);
        return messages;
    }

    @Test
    void aRowIsSavedInTheOrgsCurrencyAtTheTableRateWithItsAmountsAndPayer() {
        Imports.Result result = Host.importData("cas_recbill", "single", option("new"), row("{}"));
        DynamicObject bill = Store.loadSingle("cas_recbill", result.saved.get(0));
        // The base currency is O1's standard currency, CNY. Because the row is in USD, the rate is
        // the table's 7.
        assertEquals(cny.getPkValue(), bill.getDynamicObject("basecurrency").getPkValue());
        assertEquals(0, new BigDecimal("7").compareTo(bill.getBigDecimal("exchangerate")));
        // With no business type in the row, the bill gets OtherRec.
        assertEquals("OtherRec", bill.getString("biztype"));
        assertEquals(customer.getPkValue(), bill.get("payer"));
        // The payee bank is filled from the account's bank, B1.
        assertEquals(bank.getPkValue(), bill.getDynamicObject("payeebank").getPkValue());
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
        // Worked amounts: the line's actual amount is 100 - 10 = 90, its local receivable is 100 ×
        // 7 = 700 and its local discount 10 × 7 = 70. The bill total is 90 + 50 = 140, and the
        // local total is 140 × 7 = 980.
        assertEquals(0, new BigDecimal("90").compareTo(entry.get(0).getBigDecimal("e_actamt")));
        assertEquals(0, new BigDecimal("700").compareTo(entry.get(0).getBigDecimal("e_receivablelocamt")));
        assertEquals(0, new BigDecimal("70").compareTo(entry.get(0).getBigDecimal("e_discountlocamt")));
        assertEquals(0, new BigDecimal("140").compareTo(bill.getBigDecimal("actrecamt")));
        assertEquals(0, new BigDecimal("980").compareTo(bill.getBigDecimal("localamt")));
    }

    @Test
    void rowsWithAMistakeAreLoggedAndNotSaved() {
        // Each row has one fault except the last. That row is in CNY, which equals the base
        // currency, so it saves with rate 1. The billno of 31 nines is one over the 30-character
        // limit.
        Imports.Result result = Host.importData("cas_recbill", "single", option("new"), row("{org:null}"),
                row("{org:{number:'O2'}}"), row("{bizdate:null}"), row("{receivingtype:null}"), row("{payertype:'bd_x'}"),
                row("{biztype:'X'}"), row("{payeebank:{number:'B2'}}"), row("{entry:[{e_actamt:0}]}"),
                row("{billno:'" + String.join("", Collections.nCopies(31, "9")) + "'}"), row("{currency:{number:'CNY'}}"));
        // Messages appear in the order of the rows that caused them, one per faulty row.
        assertEquals(Arrays.asList("org不能为空。", "组织“分公司”尚未进行初始设置，不能导入数据。", "业务日期不能为空。",
                "收款类型不能为空。", "付款人类型输入值bd_x不存在。", "单据类型输入值X不存在。", "引入的收款银行不是收款账号的开户行，请修改。",
                "e_actamt合计即actrecamt为零，无效导入。", "单据编号超过最大长度30。"), messages(result));
        DynamicObject sameCurrency = Store.loadSingle("cas_recbill", result.saved.get(0));
        assertEquals(0, BigDecimal.ONE.compareTo(sameCurrency.getBigDecimal("exchangerate")));
    }

    @Test
    void anOverrideUpdatesOnlyASingleDraftWithoutSourceType() {
        // R-1 is a draft with a source type and R-2 is not a draft. R-3 exists twice, so its key
        // is ambiguous. R-4 is the only bill an override may update.
        Host.add("cas_recbill", "billno", "R-1", "billstatus", "A", "sourcebilltype", "cas_paybill");
        Host.add("cas_recbill", "billno", "R-2", "billstatus", "C");
        Host.add("cas_recbill", "billno", "R-3", "billstatus", "A");
        Host.add("cas_recbill", "billno", "R-3", "billstatus", "A");
        DynamicObject draft = Host.add("cas_recbill", "billno", "R-4", "billstatus", "A");
        Imports.Result result = Host.importData("cas_recbill", "single", option("override"), row("{billno:'R-1'}"),
                row("{billno:'R-2'}"), row("{billno:'R-3'}"), row("{billno:'R-4'}"));
        assertEquals(Arrays.asList("待更新单据的“源单类型”值不为空，不允许引入更新。", "单据处于非暂存状态时，不可修改。",
                "存在多条满足唯一主键覆盖条件的数据：R-3,R-3，请修改后重新导入。"), messages(result));
        assertEquals(Collections.singletonList(draft.getPkValue()), result.saved);
        // The updated draft takes the two entry lines from ROW.
        assertEquals(2, Store.loadSingle("cas_recbill", draft.getPkValue()).getDynamicObjectCollection("entry").size());
    }

    @Test
    void anOpenOrgOutsideTheOrgsAccountingOrgsIsCleared() {
        // O3 is linked to O1 through an org relation and so counts among its accounting orgs. O4
        // has no link.
        DynamicObject related = Host.add("bos_org", "number", "O3", "name", "核算组织", "enable", "1", "status", "C");
        Host.add("bos_org", "number", "O4", "name", "无关组织", "enable", "1", "status", "C");
        DynamicObject relation = Host.add("bos_org_typerelation", "fromtype", "10", "totype", "08");
        Host.add("bos_org_orgrelation", "typerelation", relation.getPkValue(), "fromorg", related.getPkValue(),
                "toorg", org.getPkValue());
        Imports.Result result = Host.importData("cas_recbill", "single", option("new"), row("{openorg:{number:'O3'}}"),
                row("{openorg:{number:'O4'}}"));
        // The related open org is kept, and the unrelated one is cleared to null rather than
        // refusing the row.
        assertEquals(related.getPkValue(), Store.loadSingle("cas_recbill", result.saved.get(0)).getDynamicObject("openorg").getPkValue());
        assertNull(Store.loadSingle("cas_recbill", result.saved.get(1)).get("openorg"));
    }

    @Test
    void aBatchSavesItsGoodRowsAndLogsTheOthersOnTheirDataIndex() {
        // In batch mode, logs are keyed by the row's 1-based data index, so the second and third
        // rows log under 2 and 3 while the first is saved.
        Imports.Result result = Host.importData("cas_recbill", "batch", option("new"), row("{}"), row("{bizdate:null}"),
                row("{payertype:'bd_x'}"));
        assertEquals(1, result.saved.size());
        assertEquals(Collections.singletonList("业务日期不能为空。"), result.logs.get(2));
        assertEquals(Collections.singletonList("付款人类型输入值bd_x不存在。"), result.logs.get(3));
        assertEquals(0, new BigDecimal("140").compareTo(Store.loadSingle("cas_recbill", result.saved.get(0)).getBigDecimal("actrecamt")));
    }

    @Test
    void theBatchSizeIsTheEnabledConfigAboveAThousandElseEightThousand() {
        // All 1501 rows are the same empty object. Only the number of rows matters for batching.
        JSONObject[] rows = new JSONObject[1501];
        Arrays.fill(rows, new JSONObject());
        DynamicObject config = Host.add("cas_extend_config", "number", "fi.cas.import.recbill.batchsize", "configvalue", "1500",
                "enable", "1");
        // An enabled size of 1500 splits 1501 rows into 1500 and 1.
        assertEquals(Arrays.asList(1500, 1), Host.importData("cas_recbill", "batch", option("new"), rows).batches);
        // A size of 1000, which is not above a thousand, and a non-number both fall back to the
        // default, and that default holds all 1501 rows in one batch.
        for (String value : new String[]{"1000", "abc"}) {
            config.set("configvalue", value);
            Store.save(config);
            assertEquals(Collections.singletonList(1501), Host.importData("cas_recbill", "batch", option("new"), rows).batches);
        }
    }
}
