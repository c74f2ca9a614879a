/*
 * Runs the cash-management init import for cas_cashmgtinit through Host.importData with org as the
 * key field and checks what it saves and logs per row. setUp gives O1 a full init setting, O3 a
 * finished one and O4 only a standard currency, while O2 is just the open org of bank account 6222
 * and O5 does not exist. Rows are lenient JSON parsed by fastjson, and result.logs is keyed by the
 * 1-based row number.
 */
package kd.fi.cas.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import stubs.host.Host;
import stubs.host.Imports;
import stubs.host.Store;

class CasInitImportOpTest {
    private DynamicObject org;
    private DynamicObject openOrg;
    private DynamicObject cny;
    private DynamicObject cash;
    private DynamicObject bankAccount;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "number", "O1");
        openOrg = Host.add("bos_org", "number", "O2");
        cny = Host.add("bd_currency", "number", "CNY");
        cash = Host.add("cas_accountcash", "number", "XJ01", "org", org.getPkValue());
        bankAccount = Host.add("bd_accountbanks", "bankaccountnumber", "6222", "openorg", openOrg.getPkValue());
        DynamicObject finished = Host.add("bos_org", "number", "O3");
        DynamicObject unset = Host.add("bos_org", "number", "O4");
        // Settings O1 and O3 share: standard currency, period type, start period and exchange rate
        // table; O4 gets only the currency.
        Object[] settings = {"standardcurrency", cny.getPkValue(), "periodtype", Host.add("bd_periodtype").getPkValue(),
                "startperiod", Host.add("bd_period").getPkValue(), "exratetable", Host.add("bd_exratetable").getPkValue()};
        Host.add("cas_cashmgtinit", with(settings, "org", org.getPkValue()));
        Host.add("cas_cashmgtinit", with(settings, "org", finished.getPkValue(), "isfinishinit", true));
        Host.add("cas_cashmgtinit", "org", unset.getPkValue(), "standardcurrency", cny.getPkValue());
    }

    /**
     * Concatenates the shared settings with further key/value pairs into one flat array for
     * Host.add.
     */
    private static Object[] with(Object[] settings, Object... more) {
        List<Object> all = new ArrayList<>(Arrays.asList(settings));
        all.addAll(Arrays.asList(more));
        return all.toArray();
    }

    /**
     * importtype is new or override, and KeyFields names org as the field by which rows meet
     * existing init records.
     */
    private static Imports.Result run(String importType, String... rows) {
        Map<String, Object> option = new HashMap<>();
        option.put("importtype", importType);
        option.put("KeyFields", "org");
        JSONObject[] data = Arrays.stream(rows).map(JSON::parseObject).toArray(JSONObject[]::new);
        return Host.importData("cas_cashmgtinit", "default", option, data);
    }

    /**
     * One good row for O1: cash account XJ01 and bank account 6222, the bank found by
     * bankaccountnumber as importprop names, both in CNY.
     */
    private static final String GOOD = "{org:{number:'O1'}, entrycash:[{cash_accountcash:{number:'XJ01'}, cash_currency:{number:'CNY'}}],"
            + " entrybank:[{bank_accountbank:{importprop:'bankaccountnumber', bankaccountnumber:'6222'}, bank_currency:{number:'CNY'}}]}";

    @Test
    void aNewImportIsRefusedAndSavesNothing() {
        // O1 already has an init record, so a new import of it is refused on row 1.
        Imports.Result result = run("new", GOOD);
        assertTrue(result.saved.isEmpty());
        assertEquals(Collections.singletonList("已存在出纳初始化数据，请勿重复导入。如需继续，请通过更新已有数据方式导入。"), result.logs.get(1));
    }

    @Test
    void anUpdateDropsTheRowsOfOrgsMissingUnsetOrFinishedAndSavesTheRest() {
        // Rows 1 and 2 are O4, row 3 the good O1 row, row 4 the unknown O5 and row 5 the finished
        // O3; only row 3 is saved and every other row, the repeated O4 included, gets a log.
        Imports.Result result = run("override", "{org:{number:'O4'}}", "{org:{number:'O4'}}", GOOD, "{org:{number:'O5'}}",
                "{org:{number:'O3'}}");
        assertEquals(1, result.saved.size());
        assertEquals(org.getPkValue(), Store.loadSingle("cas_cashmgtinit", result.saved.get(0)).getDynamicObject("org").getPkValue());
        assertEquals(Collections.singletonList("组织编码：“O4”未进行初始设置。"), result.logs.get(2));
        assertEquals(Collections.singletonList("组织编码：“O5”不存在。"), result.logs.get(4));
        assertEquals(Collections.singletonList("组织编码：“O3”已经初始化。"), result.logs.get(5));
        assertEquals(Arrays.asList(1, 2, 4, 5), new ArrayList<>(result.logs.keySet()));
    }

    @Test
    void anUpdateFillsTheBankRowsOpenOrgAndDeletesTheOrgsEarlierRowsOfTheImportedAccounts() {
        // O1's init gets entries for XJ01, XJ02 and 6222 in CNY, then each entry gets a raw table
        // row keyed by fid and the entry id the saved record holds.
        DynamicObject other = Host.add("cas_accountcash", "number", "XJ02", "org", org.getPkValue());
        DynamicObject init = Store.load("cas_cashmgtinit", null).get(0);
        init.getDynamicObjectCollection("entrycash").addNew().set("cash_accountcash", cash);
        init.getDynamicObjectCollection("entrycash").addNew().set("cash_accountcash", other);
        init.getDynamicObjectCollection("entrybank").addNew().set("bank_accountbank", bankAccount);
        init.getDynamicObjectCollection("entrycash").forEach(row -> row.set("cash_currency", cny));
        init.getDynamicObjectCollection("entrybank").get(0).set("bank_currency", cny);
        Store.save(init);
        DynamicObject stored = Store.loadSingle("cas_cashmgtinit", init.getPkValue());
        for (DynamicObject row : stored.getDynamicObjectCollection("entrycash")) {
            Host.sql("insert into T_CAS_CashMgtInitCash (fid, fentryid) values (?, ?)", init.getPkValue(), row.getPkValue());
        }
        Host.sql("insert into T_CAS_CashMgtInitBank (fid, fentryid) values (?, ?)", init.getPkValue(),
                stored.getDynamicObjectCollection("entrybank").get(0).getPkValue());

        // Re-importing XJ01 and 6222 adds new entries: the new bank entry at index 1 gets the
        // account's open org O2, and the raw rows of those accounts' earlier entries are deleted,
        // leaving only XJ02's.
        run("override", GOOD);
        DynamicObject saved = Store.loadSingle("cas_cashmgtinit", init.getPkValue());
        assertEquals(openOrg.getPkValue(), saved.getDynamicObjectCollection("entrybank").get(1).getDynamicObject("bank_openorg").getPkValue());
        assertEquals(Collections.singletonList(stored.getDynamicObjectCollection("entrycash").get(1).getPkValue()),
                entryIds("T_CAS_CashMgtInitCash"));
        assertTrue(entryIds("T_CAS_CashMgtInitBank").isEmpty());
    }

    private static List<Object> entryIds(String table) {
        // Reads every fentryid of the table on the cas route as a long.
        return DB.query(new DBRoute("cas"), "select fentryid from " + table, null, rs -> {
            List<Object> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
