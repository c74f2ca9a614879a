/*
 * Tests the bank statement import scheme form. A new scheme lists 18 statement fields with
 * required flags, descriptions and default field rules. The tests also cover the field-rule picker
 * and the two extra rows a date-time rule adds for transaction time. setUp stores three field
 * rules whose extendfield lists the bill fields each rule applies to, so the date-time rule covers
 * both transtime and bizdate. The time rule is created later than the date-time rule.
 */
package kd.fi.cas.formplugin.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import stubs.host.FormView;
import stubs.host.Host;

class BankStaImpScheEditTest {
    /**
     * Row index of transtime in the default list of a new scheme.
     */
    private static final int TRANSTIME = 16;
    private DynamicObject time;
    private DynamicObject dateTime;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        time = Host.add("cas_bankstafieldrule", "number", "time", "extendfield", "transtime", "createtime", Date.valueOf("2026-02-01"));
        dateTime = Host.add("cas_bankstafieldrule", "number", "date-time", "extendfield", "transtime,bizdate",
                "createtime", Date.valueOf("2026-01-01"));
        Host.add("cas_bankstafieldrule", "number", "amount", "extendfield", "debitamount");
    }

    private static DynamicObjectCollection rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    private static List<String> fields(FormView view) {
        return rows(view).stream().map(row -> row.getString("billfield")).collect(Collectors.toList());
    }

    @Test
    void aNewSchemeListsTheStatementFieldsWithTheirRulesAndHints() {
        FormView view = Host.open("cas_bankstaimpsche");
        DynamicObjectCollection rows = rows(view);
        assertEquals(18, rows.size());
        assertEquals(Arrays.asList("bizdate", "日期"), Arrays.asList(rows.get(0).getString("billfield"), rows.get(0).getString("billfieldname")));
        assertEquals(Arrays.asList("bankdetailno", "银行流水号"), Arrays.asList(rows.get(17).getString("billfield"), rows.get(17).getString("billfieldname")));
        assertEquals(Arrays.asList(true, true, true, true, false), rows.stream().limit(5).map(r -> r.getBoolean("mustrecord")).collect(Collectors.toList()));
        assertEquals("根据文件列名取数。如果没有来源，余额将缺失。", rows.get(4).getString("description"));
        assertEquals("transtime", rows.get(TRANSTIME).getString("billfield"));
        // The transtime row defaults to the time rule. The bizdate row gets no rule, even though
        // the date-time rule extends bizdate.
        assertEquals(time.getPkValue(), rows.get(TRANSTIME).getDynamicObject("fieldrule").getPkValue());
        assertNull(rows.get(1).getDynamicObject("fieldrule"));

        // A copied scheme keeps only its own saved row, without the default list being appended.
        DynamicObject copied = Host.add("cas_bankstaimpsche", "entryentity", new Object[][]{{"billfield", "bizdate"}});
        assertEquals(1, rows(Host.copy("cas_bankstaimpsche", copied.getPkValue())).size());
    }

    @Test
    void theRulePickerListsTheRulesExtendingTheRowsFieldByCreationTime() {
        List<DynamicObject> rules = Host.open("cas_bankstaimpsche").f7("fieldrule", TRANSTIME);
        // The picker lists only rules whose extendfield contains transtime, ordered by creation
        // time, so the earlier date-time rule comes first and the amount rule is left out.
        assertEquals(Arrays.asList(dateTime.getPkValue(), time.getPkValue()), rules.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void theDateTimeRuleOnTransactionTimeAddsItsTwoRowsAndAnotherRuleRemovesThem() {
        FormView view = Host.open("cas_bankstaimpsche");
        // Setting the date-time rule on the bizdate row, or clearing transtime's rule, adds no
        // rows. Only the transtime row triggers the extra rows.
        view.edit("fieldrule", dateTime.getPkValue(), 0);
        view.edit("fieldrule", null, TRANSTIME);
        assertEquals(18, rows(view).size());
        view.edit("fieldrule", dateTime.getPkValue(), TRANSTIME);
        // The two rows are appended at indexes 18 and 19. Focus then moves to the column-name cell
        // of the time row, the last one added.
        assertEquals(Arrays.asList("transtime_date", "transtime_time"), fields(view).subList(18, 20));
        assertEquals("交易时间-时分秒", rows(view).get(19).getString("billfieldname"));
        assertTrue(rows(view).get(19).getBoolean("mustrecord"));
        assertEquals("对应文件列名为时分秒格式的交易时间", rows(view).get(19).getString("description"));
        assertEquals("19:columnname", ((EntryGrid) view.getControl("entryentity")).getFocus());
        // Switching transtime to another rule removes both added rows, bringing the count back to
        // 18.
        view.edit("fieldrule", time.getPkValue(), TRANSTIME);
        assertEquals(18, rows(view).size());
    }
}
