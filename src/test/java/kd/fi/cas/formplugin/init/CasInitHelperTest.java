/*
 * Checks the helper that reads and deletes cash-management opening rows by batch number. setUp
 * seeds org O1 with one open and one closed cash account and one normal and one closed bank
 * account, all in CNY only, and writes batch rows straight into the two opening-balance tables
 * with SQL, including rows the reads must leave out.
 */
package kd.fi.cas.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Host;

class CasInitHelperTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject cash;
    private DynamicObject bank;

    @BeforeEach
    void setUp() {
        Host.reset();
        org = Host.add("bos_org", "number", "O1");
        cny = Host.add("bd_currency", "number", "CNY");
        usd = Host.add("bd_currency", "number", "USD");
        cash = Host.add("cas_accountcash", "number", "XJ01", "name", "现金", "org", org.getPkValue(),
                "currency", Arrays.asList(cny.getPkValue()));
        DynamicObject closedCash = Host.add("cas_accountcash", "number", "XJ09", "org", org.getPkValue(), "closestatus", "1",
                "currency", Arrays.asList(cny.getPkValue()));
        bank = Host.add("bd_accountbanks", "bankaccountnumber", "6222", "company", org.getPkValue(), "acctstatus", "normal",
                "currency", Arrays.asList(cny.getPkValue()));
        DynamicObject closedBank = Host.add("bd_accountbanks", "bankaccountnumber", "6229", "company", org.getPkValue(),
                "acctstatus", "closed", "currency", Arrays.asList(cny.getPkValue()));
        // B1 cash rows: the good one, a USD row the CNY-only account does not hold and a row of
        // the closed account; B2 gets one good row for the delete test.
        for (Object[] row : new Object[][]{{"B1", cash, cny}, {"B1", cash, usd}, {"B1", closedCash, cny}, {"B2", cash, cny}}) {
            Host.sql("insert into T_CAS_CashMgtInitCash (fbatchno, faccountcashid, fcurrencyid, fbalance) values (?, ?, ?, 10)",
                    row[0], ((DynamicObject) row[1]).getPkValue(), ((DynamicObject) row[2]).getPkValue());
        }
        // Both bank accounts get a B1 row; only the normal account's should come back.
        for (DynamicObject account : new DynamicObject[]{bank, closedBank}) {
            Host.sql("insert into T_CAS_CashMgtInitBank (fbatchno, faccountbankid, fcurrencyid, fjournalbalance, fequal)"
                    + " values ('B1', ?, ?, 20, '1')", account.getPkValue(), cny.getPkValue());
        }
    }

    @Test
    void aBatchGivesItsRowsOfTheOrgsOpenAccountsInTheirCurrencies() {
        // Of the four cash rows only XJ01 in CNY of batch B1 is returned, with its balance 10.
        List<Map<String, Object>> cashRows = CasInitHelper.getCashImportData(org, "B1");
        assertEquals(1, cashRows.size());
        assertEquals("XJ01", cashRows.get(0).get("number"));
        assertEquals(0, ((java.math.BigDecimal) cashRows.get(0).get("fbalance")).compareTo(java.math.BigDecimal.TEN));
        List<Map<String, Object>> bankRows = CasInitHelper.getBankImportData(org, "B1");
        assertEquals(1, bankRows.size());
        // The bank row carries the bank account id under the key faccountcashid.
        assertEquals(bank.getPkValue(), bankRows.get(0).get("faccountcashid"));
        assertEquals("6222", bankRows.get(0).get("number"));
        assertTrue(CasInitHelper.getCashImportData(null, "B1").isEmpty());
    }

    @Test
    void deletingABatchLeavesTheOthersAndAnEmptyNumberDeletesNothing() {
        // Deleting B1's cash rows leaves B2's row, and an empty batch number for bank rows leaves
        // the B1 bank row in place.
        CasInitHelper.casInitDeleteCash("B1");
        CasInitHelper.casInitDeleteBank("");
        assertTrue(CasInitHelper.getCashImportData(org, "B1").isEmpty());
        assertEquals(1, CasInitHelper.getCashImportData(org, "B2").size());
        assertEquals(1, CasInitHelper.getBankImportData(org, "B1").size());
    }
}
