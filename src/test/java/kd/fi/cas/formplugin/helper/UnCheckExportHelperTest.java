/*
 * Tests UnCheckExportHelper, which turns unreconciled bank statements (bankcheck) and bank journal
 * records (bankdaily) into export rows, one map per record, appended to a list the caller
 * supplies. The shared refs give each record an org, a bank account with its bank, and a currency,
 * so that each row can show their names. The first test checks column order, source labels and the
 * handling of absent values. The second checks that the threaded batch call gives the same rows,
 * in the same order, as the plain call.
 */
package kd.fi.cas.formplugin.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Host;
import stubs.host.Store;

class UnCheckExportHelperTest {
    /**
     * Alternating field and value pairs, spread into every record created by the tests.
     */
    private Object[] refs;

    @BeforeEach
    void setUp() {
        Host.reset();
        DynamicObject bank = Host.add("bd_finorginfo", "name", "工商银行");
        refs = new Object[]{"org", Host.add("bos_org", "number", "O1", "name", "总公司").getPkValue(),
                "accountbank", Host.add("bd_accountbanks", "name", "基本户", "bankaccountnumber", "6222", "bank", bank.getPkValue()).getPkValue(),
                "currency", Host.add("bd_currency", "name", "人民币", "amtprecision", 2).getPkValue()};
    }

    /**
     * Returns a new array with the extra pairs after refs, leaving refs unchanged.
     */
    private static Object[] with(Object[] refs, Object... more) {
        List<Object> all = new ArrayList<>(Arrays.asList(refs));
        all.addAll(Arrays.asList(more));
        return all.toArray();
    }

    @Test
    void statementsAndJournalsGiveARowEachInTheHeaderOrder() {
        DynamicObject statement = Host.add("cas_bankstatement", with(refs, "source", "3", "bankvouvherno", "V1", "oppaccountnumber", "6333",
                "bizdate", Date.valueOf("2026-12-01"), "debitamount", BigDecimal.TEN));
        DynamicObject journal = Host.add("cas_bankjournal", with(refs, "source", "9", "sourcebillnumber", "FK-1", "oppacctnumber", "6444",
                "bookdate", Date.valueOf("2026-12-02")));
        List<Map<String, Object>> sheet = new ArrayList<>();
        // The null element adds no row: three non-null records in total give three rows.
        UnCheckExportHelper.getInstance().doExprotUnCheck(sheet, "bankcheck", new DynamicObject[]{Store.loadSingle("cas_bankstatement", statement.getPkValue()), null});
        UnCheckExportHelper.getInstance().doExprotUnCheck(sheet, "bankdaily", new DynamicObject[]{Store.loadSingle("cas_bankjournal", journal.getPkValue())});
        DynamicObject unsourced = Host.add("cas_bankstatement", with(refs, "source", null));
        UnCheckExportHelper.getInstance().doExprotUnCheck(sheet, "bankcheck", new DynamicObject[]{Store.loadSingle("cas_bankstatement", unsourced.getPkValue())});
        assertEquals(3, sheet.size());
        // A record with no source gets an empty source label.
        assertEquals("", sheet.get(2).get("source"));
        // The first nine values come in map order: org number and name, account name and number,
        // bank name, currency name, data-type label, source label and voucher number.
        assertEquals(Arrays.asList("O1", "总公司", "基本户", "6222", "工商银行", "人民币", "银行对账单", "标准导入", "V1"),
                new ArrayList<>(sheet.get(0).values()).subList(0, 9));
        // A statement has no bookdate, so that column is empty. Its oppaccountnumber is written
        // under the oppacctnumber key, and amtprecision comes from the currency.
        assertEquals(Arrays.asList("", "6333", 2), Arrays.asList(sheet.get(0).get("bookdate"), sheet.get(0).get("oppacctnumber"), sheet.get(0).get("amtprecision")));
        // Source 9 on a journal gives an empty label, while sourcebillnumber and the opposite
        // account carry over.
        assertEquals(Arrays.asList("银行日记账", "", "FK-1", "6444"), Arrays.asList(sheet.get(1).get("datatype"), sheet.get(1).get("source"),
                sheet.get(1).get("sourcebillnumber"), sheet.get(1).get("oppacctnumber")));
        // A row carries one key more than the header has titles.
        assertEquals(19, sheet.get(0).size());
        assertEquals(18, UnCheckExportHelper.getExportUnCheckHeadTitle().length);
    }

    @Test
    void aLargeBatchRunsOnThreadsAndGivesTheSameRowsInOrder() {
        // 250 records make the batch call split its work, and each record keeps its index in
        // sourcebillnumber so order can be checked.
        DynamicObject[] records = new DynamicObject[250];
        for (int i = 0; i < records.length; i++) {
            records[i] = Store.loadSingle("cas_bankjournal", Host.add("cas_bankjournal", with(refs, "source", "1", "sourcebillnumber", "FK-" + i)).getPkValue());
        }
        List<Map<String, Object>> single = new ArrayList<>();
        UnCheckExportHelper.getInstance().doExprotUnCheck(single, "bankdaily", records);
        List<Map<String, Object>> batch = new ArrayList<>();
        UnCheckExportHelper.getInstance().doExprotUnCheckBatch(batch, "bankdaily", records);
        // Lists of maps are equal only when the rows match one by one in the same order.
        assertEquals(single, batch);
        assertEquals("FK-249", batch.get(249).get("sourcebillnumber"));
    }
}
