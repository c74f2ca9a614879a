/*
 * Drives the bank statement import wizard end to end through a hosted form view. Each test seeds
 * orgs, banks, currencies, accounts and import schemes, builds spreadsheet files in memory,
 * uploads them through the toolbar and checks the header rows the view fills in. setUp gives every
 * test one bank B1 and one enabled scheme for it that requires the date, summary, debit and credit
 * columns, so a test that needs another scheme or bank creates it itself. Later steps are driven
 * by clicks on distinguish, prev and cancel, by edits of entry fields and by the import operation,
 * and saved records are read back from Store.
 */
package kd.fi.cas.formplugin.importscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import stubs.host.FormView;
import stubs.host.Host;
import stubs.host.Store;

class BankStatementImportEditTest {
    /**
     * Column captions of a statement file; setUp's scheme maps the first four as must-record
     * columns and the balance as optional, and its bankdetailno column is not in this header.
     */
    private static final String[] HEADER = {"日期", "摘要", "借方", "贷方", "余额"};
    private DynamicObject org;
    private DynamicObject bank;
    private DynamicObject cny;
    private DynamicObject usd;
    private DynamicObject scheme;
    private FormView view;

    @BeforeEach
    void setUp() {
        // Every test runs as user 1; the org picker test relies on the grant below, since O2 there
        // has the same fisbank flag but no grant and is left out.
        Host.reset();
        Host.login(1L);
        org = Host.add("bos_org", "number", "O1", "fisbank", true);
        Host.grant(1L, "cas", "cas_bankstatement", "47156aff000000ac", org.getPkValue());
        bank = Host.add("bd_finorginfo", "number", "B1");
        // Accounts default to CNY only, so USD can be set by an edit but is not offered by the
        // currency picker.
        cny = Host.add("bd_currency", "number", "CNY", "enable", "1");
        usd = Host.add("bd_currency", "number", "USD", "enable", "1");
        scheme = scheme(bank, "", new Object[][]{{"billfield", "bizdate", "columnname", "日期", "mustrecord", true},
                {"billfield", "description", "columnname", "摘要", "mustrecord", true},
                {"billfield", "debitamount", "columnname", "借方", "mustrecord", true},
                {"billfield", "creditamount", "columnname", "贷方", "mustrecord", true},
                {"billfield", "balanceamt", "columnname", "余额"}, {"billfield", "bankdetailno", "columnname", "流水号"}});
        view = Host.open("cas_bankstatementimp");
    }

    /**
     * Each scheme here is enabled, tied to one bank and reads the account number from cell B1;
     * uniqueFields is a comma-separated list of fields matched against existing statements on
     * import, and fields are the key/value rows of its entry entity.
     */
    private static DynamicObject scheme(DynamicObject bank, String uniqueFields, Object[][] fields) {
        return Host.add("cas_bankstaimpsche", "enable", true, "bank", bank.getPkValue(), "locationinfile", "B1",
                "uniquefiled", uniqueFields, "entryentity", fields);
    }

    /**
     * Builds a non-virtual account of org at the given bank with CNY as its only currency; the
     * pairs in more are copied after the defaults, so more must hold whole key/value pairs.
     */
    private DynamicObject account(String number, DynamicObject accountBank, Object... more) {
        Object[] fields = {"bankaccountnumber", number, "company", org.getPkValue(), "org", org.getPkValue(), "bank",
                accountBank.getPkValue(), "currency", Collections.singletonList(cny.getPkValue()), "isvirtual", false};
        Object[] all = Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return Host.add("bd_accountbanks", all);
    }

    /** A statement file: the account in B1, then the rows. */
    private static byte[] file(boolean xlsx, String account, String[]... rows) throws IOException {
        // Row 0 always holds a label and the account, which puts the account in cell B1 where
        // every scheme here looks; the given rows follow from row 1, so the first of them is the
        // header. Every cell is written as text, so dates and amounts reach recognition as
        // strings; xlsx picks the XSSF format, otherwise HSSF .xls.
        try (Workbook workbook = xlsx ? new XSSFWorkbook() : new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            String[][] all = new String[rows.length + 1][];
            all[0] = new String[]{"账号", account};
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    row.createCell(c).setCellValue(all[r][c]);
                }
            }
            workbook.write(out);
            return out.toByteArray();
        }
    }

    private String upload(String name, byte[] bytes) throws IOException {
        // Returns the URL the upload is stored under, which the first test compares with the
        // attachment panel's url.
        return ((Toolbar) view.getControl("advcontoolbarap")).upload(name, bytes);
    }

    private DynamicObjectCollection rows() {
        // Header rows of the recognise step, one per uploaded file; each row's subentryentity
        // holds that file's detail rows.
        return view.getModel().getEntryEntity("entryentity");
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares with compareTo so scale is ignored: 1000.00 and 1000 pass here, where
        // BigDecimal.equals would fail.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private String goodFile() throws IOException {
        // The stored number has no space while the file writes 6222 0001, the credit uses a
        // thousands separator and the two dates use different separators, yet the file is expected
        // to be recognised. Totals are debit 200 and credit 1000, and 0 + 1000 - 200 = 800 is the
        // last balance, so the file balances.
        account("62220001", bank);
        return upload("stmt.xls", file(false, "6222 0001", HEADER, new String[]{"2026-12-01", "收款", "", "1,000.00", "1000"},
                new String[]{"2026/12/02", "付款", "200", "0", "800"}));
    }

    @Test
    void anUploadedStatementIsKeptAndRecognisedAtOnce() throws IOException {
        String url = goodFile();
        // The file becomes attachment 0 with the returned url, status success and the logged-in
        // user 1 as creator.
        Map<String, Object> attachment = ((AttachmentPanel) view.getControl("attachmentpanelap")).getAttachmentData().get(0);
        assertEquals(Arrays.asList(url, "success", 1L), Arrays.asList(attachment.get("url"), attachment.get("status"), attachment.get("creator")));
        DynamicObject row = rows().get(0);
        // Level 1 with an empty tip is the good outcome; org and currency come from the matched
        // account and the scheme from its bank.
        assertEquals(Arrays.asList("1", "", "stmt.xls", org.getPkValue(), cny.getPkValue(), scheme.getPkValue()),
                Arrays.asList(row.get("error_level"), row.get("error_tips"), row.get("file_name"), row.getDynamicObject("org").getPkValue(),
                        row.getDynamicObject("currency").getPkValue(), row.getDynamicObject("ankstaimpsche").getPkValue()));
        // Begin and end dates are the earliest and latest row dates and deal_count the number of
        // detail rows; values are turned into java.sql.Date so only the day is compared.
        assertEquals(Arrays.asList(Date.valueOf("2026-12-01"), Date.valueOf("2026-12-02"), 2),
                Arrays.asList(new Date(row.getDate("begin_date").getTime()), new Date(row.getDate("end_date").getTime()), row.get("deal_count")));
        // The init balance 0 equals the first row's balance 1000 less its credit 1000.
        assertAmount("0", row.get("init_balance"));
        assertAmount("800", row.get("last_balance"));
        assertAmount("200", row.get("total_debitamount"));
        assertAmount("1000", row.get("total_creditamount"));
        DynamicObject detail = row.getDynamicObjectCollection("subentryentity").get(0);
        assertAmount("1000", detail.get("creditamount"));
        // Detail rows carry the header's currency in currency2.
        assertEquals(cny.getPkValue(), detail.getDynamicObject("currency2").getPkValue());

        // A second upload under the same name, with no data rows, still leaves one attachment.
        upload("stmt.xls", file(false, "6222 0001", HEADER));
        assertEquals(1, ((AttachmentPanel) view.getControl("attachmentpanelap")).getAttachmentData().size());
    }

    @Test
    void anXlsxWithDebitAndCreditInOneColumnIsReadNewestFirst() throws IOException {
        // Bank B2 gets its own scheme so this file never meets B1's; debit and credit both read
        // the single amount column, the debit mapping carries the field rule numbered 1, and the
        // test expects 200 to become a debit and -1000 a credit of 1000. The date column feeds
        // both bizdate and transtime_date, the time column transtime_time.
        DynamicObject bank2 = Host.add("bd_finorginfo", "number", "B2");
        DynamicObject positiveDebit = Host.add("cas_bankstafieldrule", "number", "1");
        scheme(bank2, "", new Object[][]{{"billfield", "bizdate", "columnname", "日期", "mustrecord", true},
                {"billfield", "debitamount", "columnname", "金额", "mustrecord", true, "fieldrule", positiveDebit.getPkValue()},
                {"billfield", "creditamount", "columnname", "金额"}, {"billfield", "balanceamt", "columnname", "余额"},
                {"billfield", "transtime_date", "columnname", "日期"}, {"billfield", "transtime_time", "columnname", "时间"}});
        account("6223", bank2);
        // Rows are newest first: the last balance 800 comes from the first row, and the init
        // balance 0 from the older row, 1000 less its credit 1000; dates are plain digits and the
        // time 0930 joins its date in transtime.
        upload("stmt.xlsx", file(true, "6223", new String[]{"日期", "金额", "余额", "时间"},
                new String[]{"20261202", "200", "800", "0930"}, new String[]{"20261201", "-1000", "1000", "1015"}));
        DynamicObject row = rows().get(0);
        assertEquals("1", row.get("error_level"));
        assertAmount("0", row.get("init_balance"));
        assertAmount("800", row.get("last_balance"));
        DynamicObjectCollection details = row.getDynamicObjectCollection("subentryentity");
        assertAmount("200", details.get(0).get("debitamount"));
        assertAmount("1000", details.get(1).get("creditamount"));
        assertEquals("2026-12-02 09:30:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(details.get(0).getDate("transtime")));
    }

    @Test
    void eachFileGetsTheFirstTipThatApplies() throws IOException {
        // Each later file is good except for the one fault its name tells, so its tip shows which
        // check wins; level 1 is good, 0 a warning and -1 an error.
        String[] good = {"2026-12-01", "收款", "0", "100", "100"};
        account("6001", bank);
        upload("a.xls", file(false, "6001", HEADER, good));
        // Same account as a.xls, which is already recognised.
        upload("same-account.xls", file(false, "6001", HEADER, good));
        // No account has number 9999, so no bank and no scheme are found.
        upload("no-account.xls", file(false, "9999", HEADER, good));
        account("6002", bank);
        // This header lacks the debit, credit and balance columns the scheme needs.
        upload("no-header.xls", file(false, "6002", new String[]{"日期", "摘要"}, good));
        account("6003", bank);
        // Blank debit and a non-numeric credit.
        upload("no-amount.xls", file(false, "6003", HEADER, new String[]{"2026-12-01", "x", "", "abc", "0"}));
        account("6004", bank);
        upload("bad-date.xls", file(false, "6004", HEADER, new String[]{"abc", "x", "0", "100", "100"}));
        account("6005", bank);
        // Debit 5 and credit 100 on the same row.
        upload("both-amounts.xls", file(false, "6005", HEADER, new String[]{"2026-12-01", "x", "5", "100", "95"}));
        // An existing statement of account 6006 on the file's row date overlaps the file's period.
        Host.add("cas_bankstatement", "accountbank", account("6006", bank).getPkValue(), "bizdate", Date.valueOf("2026-12-01"));
        upload("existing.xls", file(false, "6006", HEADER, good));
        account("6007", bank);
        // First balance 999 less credit 100 gives init 899, and 899 + 200 - 0 = 1099 is not the
        // last balance 100; this only earns a warning at level 0.
        upload("unbalanced.xls", file(false, "6007", HEADER, new String[]{"2026-12-01", "x", "0", "100", "999"},
                new String[]{"2026-12-02", "x", "0", "100", "100"}));
        account("6008", bank);
        // Header only, no data rows.
        upload("empty.xls", file(false, "6008", HEADER));
        // Three bytes that form no workbook.
        upload("broken.xlsx", new byte[]{1, 2, 3});
        account("6009", bank);
        // A second enabled scheme for B1 is added last so every earlier file still finds exactly
        // one; this file then gets the choose-a-scheme error and no scheme.
        scheme(bank, "", new Object[][]{{"billfield", "bizdate", "columnname", "日期", "mustrecord", true}});
        upload("two-schemes.xls", file(false, "6009", HEADER, good));

        // toMap throws on a repeated key, so each upload above uses its own file name; each value
        // is tip/level.
        Map<String, String> tips = rows().stream().collect(Collectors.toMap(r -> r.getString("file_name"), r -> r.getString("error_tips") + "/" + r.getString("error_level")));
        assertEquals("/1", tips.get("a.xls"));
        assertEquals("不支持同一银行账号重复识别/-1", tips.get("same-account.xls"));
        assertEquals("未匹配到导入方案。/-1", tips.get("no-account.xls"));
        assertEquals("导入方案与导入文件不匹配。/-1", tips.get("no-header.xls"));
        assertEquals("金额为空或格式不正确,请检查/-1", tips.get("no-amount.xls"));
        assertEquals("日期/时间为空或格式不正确,请检查/-1", tips.get("bad-date.xls"));
        assertEquals("银行对账单的借贷金额不合法,不能导入。/-1", tips.get("both-amounts.xls"));
        assertEquals("导入的期间范围内已存在数据。/-1", tips.get("existing.xls"));
        assertEquals("初始余额+贷方合计-借方合计不等于末笔余额。/0", tips.get("unbalanced.xls"));
        assertEquals("文件数据未解析。/-1", tips.get("empty.xls"));
        assertEquals("无法读取文件，请检查文件。/-1", tips.get("broken.xlsx"));
        assertEquals("存在多个导入方案，请选择/-1", tips.get("two-schemes.xls"));
        assertNull(rows().stream().filter(r -> "two-schemes.xls".equals(r.getString("file_name"))).findFirst().get().get("ankstaimpsche"));
    }

    @Test
    void distinguishNeedsAFileThenDropsTheRowsOfRemovedFilesAndGoesOn() throws IOException {
        // With no file uploaded, distinguish only shows a tip.
        view.click("distinguish");
        assertTrue(view.shown().contains("tip:请先选择上传对账单文件。"));
        goodFile();
        upload("no-account.xls", file(false, "9999", HEADER));
        // Rows list the newest upload first.
        assertEquals(Arrays.asList("no-account.xls", "stmt.xls"), rows().stream().map(r -> r.getString("file_name")).collect(Collectors.toList()));
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        // Attachment 1 is the later upload, no-account.xls; after removing it, distinguish drops
        // its row and moves the wizard to the recognise tab.
        panel.remove(panel.getAttachmentData().get(1));
        view.click("distinguish");
        assertEquals(Collections.singletonList("stmt.xls"), rows().stream().map(r -> r.getString("file_name")).collect(Collectors.toList()));
        assertEquals("recognise", ((Tab) view.getControl("guidecontent")).getCurrentTab());
    }

    @Test
    void editingAHeaderRowKeepsItsCurrencySchemeAndAccountInStep() throws IOException {
        goodFile();
        // The currency edit on the header is expected on every detail row, checked here on the
        // second.
        view.edit("currency", usd.getPkValue(), 0);
        assertEquals(usd.getPkValue(), rows().get(0).getDynamicObjectCollection("subentryentity").get(1).getDynamicObject("currency2").getPkValue());
        // A scheme for the same bank that wants another date caption no longer fits the file, so
        // the row gets the mismatch tip and loses its details and init balance.
        DynamicObject other = scheme(bank, "", new Object[][]{{"billfield", "bizdate", "columnname", "交易日", "mustrecord", true}});
        view.edit("ankstaimpsche", other.getPkValue(), 0);
        assertEquals(Arrays.asList("导入方案与导入文件不匹配。", 0), Arrays.asList(rows().get(0).get("error_tips"),
                rows().get(0).getDynamicObjectCollection("subentryentity").size()));
        assertNull(rows().get(0).get("init_balance"));
        // Switching back reads the file again and restores both details and the last balance 800.
        view.edit("ankstaimpsche", scheme.getPkValue(), 0);
        assertEquals(2, rows().get(0).getDynamicObjectCollection("subentryentity").size());
        assertAmount("800", rows().get(0).get("last_balance"));

        DynamicObject bank2 = Host.add("bd_finorginfo", "number", "B2");
        DynamicObject scheme2 = scheme(bank2, "", new Object[][]{});
        DynamicObject account2 = account("6223", bank2, "currency", Collections.singletonList(usd.getPkValue()));
        // The scheme is cleared first; choosing an account of B2 whose only currency is USD then
        // fills the row's currency with USD and its scheme with B2's only scheme.
        view.edit("ankstaimpsche", null, 0);
        view.edit("accountbank", account2.getPkValue(), 0);
        assertEquals(Arrays.asList(usd.getPkValue(), scheme2.getPkValue()), Arrays.asList(
                rows().get(0).getDynamicObject("currency").getPkValue(), rows().get(0).getDynamicObject("ankstaimpsche").getPkValue()));
        // Choosing another org clears the account, which belongs to O1.
        view.edit("org", Host.add("bos_org", "number", "O2").getPkValue(), 0);
        assertNull(rows().get(0).get("accountbank"));
    }

    @Test
    void theRowPickersListTheUsersBankOrgsTheOrgsFreeAccountsAndTheAccountsCurrencies() throws IOException {
        goodFile();
        // Candidates that must stay out: O2 has no grant for user 1; 6002 is the only free
        // account, as 62220001 is taken by row 0, 6003 is virtual and 6004 belongs to another org;
        // EUR is disabled and USD is not a currency of the row's account.
        Host.add("bos_org", "number", "O2", "fisbank", true);
        DynamicObject free = account("6002", bank);
        account("6003", bank, "isvirtual", true);
        Host.add("bd_accountbanks", "bankaccountnumber", "6004", "org", Host.add("bos_org").getPkValue());
        Host.add("bd_currency", "number", "EUR", "enable", "0");
        assertEquals(Collections.singletonList(org.getPkValue()), pks(view.f7("org", 0)));
        assertEquals(Collections.singletonList(free.getPkValue()), pks(view.f7("accountbank", 0)));
        assertEquals(Collections.singletonList(cny.getPkValue()), pks(view.f7("currency", 0)));
    }

    private static List<Object> pks(List<DynamicObject> records) {
        return records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void prevAndCancelGoBackOrLeaveAskingFirstWhenFilesAreUploaded() throws IOException {
        // With nothing uploaded, prev on the first step closes the view, so a fresh view is opened
        // for the rest.
        view.click("prev");
        assertTrue(view.isClosed());
        view = Host.open("cas_bankstatementimp");
        goodFile();
        view.click("distinguish");
        // After distinguish, prev goes back to the upload tab.
        view.click("prev");
        assertEquals("upload", ((Tab) view.getControl("guidecontent")).getCurrentTab());
        // Cancel with uploaded files asks first; answering no keeps the view open, yes closes it.
        view.click("cancel");
        assertTrue(view.shown().contains("confirm:已有上传的文件，是否退出？"));
        view.answer(false);
        assertTrue(!view.isClosed());
        view.click("cancel");
        view.answer(true);
        assertTrue(view.isClosed());
    }

    @Test
    void importSavesAManualStatementPerGoodFileAndListsEveryFile() throws IOException {
        goodFile();
        // The failed file yields no manual statement but is still listed among the results.
        upload("no-account.xls", file(false, "9999", HEADER));
        view.click("distinguish");
        view.operate("import");
        List<DynamicObject> manual = Store.load("cas_bankstatement_manual", null);
        assertEquals(1, manual.size());
        // One manual statement for the good file, with the source bill type caption, org O1 and
        // its two detail rows.
        assertEquals(Arrays.asList("银行对账单", org.getPkValue(), 2), Arrays.asList(manual.get(0).get("sourcebilltype"),
                manual.get(0).getDynamicObject("org").getPkValue(), manual.get(0).getDynamicObjectCollection("entryentity").size()));
        // The label counts one success and one failure.
        assertEquals("导入成功：1，导入失败：1。", ((Label) view.getControl("labelap")).getText());
        DynamicObjectCollection results = view.getModel().getEntryEntity("entryentity1");
        assertEquals(Arrays.asList("no-account.xls", "stmt.xls"), results.stream().map(r -> r.getString("file_name1")).collect(Collectors.toList()));
        // Row 0 is the failed file, whose select_edit action is hidden.
        assertEquals(Collections.singletonList("select_edit"), ((EntryGrid) view.getControl("entryentity1")).getHiddenOperateItems(0));
        // The page cache holds JSON mapping each result's uid1 to the id of its saved manual
        // statement.
        assertEquals(manual.get(0).getPkValue().toString(), com.alibaba.fastjson.JSON.parseObject(
                view.getPageCache().get("bank_statement_cache")).getString(results.get(1).getString("uid1")));
        assertEquals("result", ((Tab) view.getControl("guidecontent")).getCurrentTab());

        view.getModel().setEntryCurrentRowIndex("entryentity1", 1);
        view.operate("select_edit");
        // select_edit on result row 1 opens that manual statement in a new main tab, passing this
        // form's id and the statement id as addKey.
        BillShowParameter edit = (BillShowParameter) view.shownForms().get(view.shownForms().size() - 1);
        assertEquals(Arrays.asList("cas_bankstatement_manual", "cas_bankstatementimp", manual.get(0).getPkValue().toString(), ShowType.MainNewTabPage),
                Arrays.asList(edit.getFormId(), edit.getCustomParam("formid"), edit.getCustomParam("addKey"), edit.getOpenStyle().getShowType()));
        // Closing the editor without returned data leaves init_balance1 at 0.
        Host.open(edit, view).close();
        assertAmount("0", results.get(1).get("init_balance1"));
        FormView editor = Host.open(edit, view);
        // Returned data sets the result row's init balance and deal count, and its addKey replaces
        // the cached id.
        Map<String, Object> data = new HashMap<>();
        data.put("beginbalanceamt", new BigDecimal("5"));
        data.put("countbalanceamt", 3);
        data.put("addKey", "9");
        editor.returnDataToParent(data);
        editor.close();
        assertAmount("5", results.get(1).get("init_balance1"));
        assertEquals(3, results.get(1).get("deal_count1"));
        assertEquals("9", com.alibaba.fastjson.JSON.parseObject(view.getPageCache().get("bank_statement_cache")).getString(results.get(1).getString("uid1")));
    }

    @Test
    void importRefusesAFileWithADetailRowWithoutAmounts() throws IOException {
        // Recognition already gives this file the amount error, yet import still runs and stops
        // with an error naming file 1, saving nothing.
        account("6003", bank);
        upload("no-amount.xls", file(false, "6003", HEADER, new String[]{"2026-12-01", "x", "", "abc", "0"}));
        view.click("distinguish");
        view.operate("import");
        assertTrue(view.shown().contains("error:第1个文件：借方金额与贷方金额不能同时为空"));
        assertTrue(Store.load("cas_bankstatement_manual", null).isEmpty());
    }

    @Test
    void uniqueFieldsOverwriteTheMatchingStatementsAndACheckedOneRollsAllBack() throws IOException {
        DynamicObject bank2 = Host.add("bd_finorginfo", "number", "B2");
        // With accountbank and bankdetailno as unique fields, an imported detail whose pair
        // matches an existing statement is written over it.
        scheme(bank2, "accountbank,bankdetailno", new Object[][]{{"billfield", "bizdate", "columnname", "日期", "mustrecord", true},
                {"billfield", "debitamount", "columnname", "借方"}, {"billfield", "creditamount", "columnname", "贷方"},
                {"billfield", "balanceamt", "columnname", "余额"}, {"billfield", "bankdetailno", "columnname", "流水号"}});
        DynamicObject account2 = account("6223", bank2);
        // Existing statement D1 of account2 with debit 1.
        DynamicObject matched = Host.add("cas_bankstatement", "accountbank", account2.getPkValue(), "bankdetailno", "D1",
                "debitamount", BigDecimal.ONE);
        String[] header = {"日期", "借方", "贷方", "余额", "流水号"};
        upload("unique.xls", file(false, "6223", header, new String[]{"2026-12-01", "0", "100", "100", "D1"},
                new String[]{"2026-12-02", "0", "50", "150", "D2"}));
        view.click("distinguish");
        view.operate("import");
        // D1 is overwritten in place with credit 100, debit 0 and a nonzero sortno, and logged as
        // a DELETE then an ADD on its id.
        DynamicObject overwritten = Store.loadSingle("cas_bankstatement", matched.getPkValue());
        assertAmount("100", overwritten.get("creditamount"));
        assertAmount("0", overwritten.get("debitamount"));
        assertTrue(overwritten.getLong("sortno") != 0L);
        assertEquals(Arrays.asList("DELETE", "ADD"), Store.load("cas_balancemodellog", null).stream()
                .filter(log -> matched.getPkValue().equals(log.get("billid"))).map(log -> log.getString("operatetype")).collect(Collectors.toList()));
        // Only D2 goes into the manual statement: count 1, begin balance 100 after D1, credit 50,
        // and 100 + 50 = 150 as end balance.
        List<DynamicObject> manual = Store.load("cas_bankstatement_manual", null);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(manual.size(), manual.get(0).getDynamicObjectCollection("entryentity").size()));
        assertEquals(1, manual.get(0).get("countbalanceamt"));
        assertAmount("100", manual.get(0).get("beginbalanceamt"));
        assertAmount("50", manual.get(0).get("creditamounttotal"));
        assertAmount("150", manual.get(0).get("endbalanceamt"));

        // Second scenario from a fresh host, where D1 already exists and is checked.
        Host.reset();
        setUp();
        DynamicObject checkedBank = Host.add("bd_finorginfo", "number", "B2");
        scheme(checkedBank, "accountbank,bankdetailno", new Object[][]{{"billfield", "bizdate", "columnname", "日期", "mustrecord", true},
                {"billfield", "creditamount", "columnname", "贷方"}, {"billfield", "debitamount", "columnname", "借方"},
                {"billfield", "bankdetailno", "columnname", "流水号"}});
        Host.add("cas_bankstatement", "accountbank", account("6223", checkedBank).getPkValue(), "bankdetailno", "D1", "ischeck", true);
        // goodFile adds a second, valid file, so the refusal shows the whole import is rolled
        // back: neither file leaves a manual statement.
        goodFile();
        upload("unique.xls", file(false, "6223", header, new String[]{"2026-12-01", "0", "100", "100", "D1"}));
        view.click("distinguish");
        KDBizException refused = assertThrows(KDBizException.class, () -> view.operate("import"));
        assertEquals("数据不允许被覆盖，对账单已被勾对或已归档。", refused.getMessage());
        assertTrue(Store.load("cas_bankstatement_manual", null).isEmpty());
    }

    @Test
    void anExpiredFileIsAnErrorWhenItIsReadAgain() throws IOException {
        // The uploaded file's cache entry is expired; setting and then clearing the scheme makes
        // the row read the file again, which reports the expired-cache error.
        TempFileCache.expire(goodFile());
        view.edit("ankstaimpsche", scheme.getPkValue(), 0);
        view.edit("ankstaimpsche", null, 0);
        assertTrue(view.shown().contains("error:文件缓存已失效，请重新上传。"));
    }
}
