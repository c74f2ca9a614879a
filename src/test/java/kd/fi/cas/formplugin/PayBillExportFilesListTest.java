/*
 * Drives the payment bill list's export-files toolbar button through the stub host and checks what
 * reaches the user. Each test seeds one entity-object record for the payment bill and three bills,
 * two with a payee account number and one without. exportWith selects bills, clicks the button,
 * opens the template picker the list showed and picks a template. downloaded then reads back the
 * file that the list announced as a download line. The tests cover the text and Excel outputs, the
 * export log, and the cases where nothing is shown or logged.
 */
package kd.fi.cas.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import stubs.host.Host;
import stubs.host.Store;

class PayBillExportFilesListTest {
    private Object complete;
    private Object lacking;
    private Object object;

    @BeforeEach
    void setUp() {
        Host.reset();
        Host.login(1L);
        // Templates built by template() reference this record as their bizobject.
        object = Host.add("bos_entityobject", "number", "cas_paybill").getPkValue();
        complete = Host.add("cas_paybill", "billno", "FK1", "payeebanknum", "6222").getPkValue();
        // FK2 has no payee account number; the first test expects it to be counted as a failure
        // and left out of the text file.
        lacking = Host.add("cas_paybill", "billno", "FK2").getPkValue();
        // FK3 is not kept in a field; the Excel test reloads it by position.
        Host.add("cas_paybill", "billno", "FK3", "payeebanknum", "6333");
    }

    /**
     * Adds an enabled export template of the given type with two columns, bill number then payee
     * account, so each exported row carries those two values in that order.
     */
    private Object template(String type) {
        return Host.add("fbd_export_template", "enable", "1", "bizobject", object, "exporttype", type,
                "columns", new Object[][]{{"fieldkey", "billno", "title", "单据编号"}, {"fieldkey", "payeebanknum", "title", "收款账号"}}).getPkValue();
    }

    /**
     * Takes the picker as the first form the list showed after the click. A null template calls
     * pick() with no row, which the last test uses to expect no download. Returns the bill list,
     * not the picker, because the download line is read from the list.
     */
    private static ListView exportWith(Object template, Object... bills) {
        ListView list = Host.list("bos_list", "cas_paybill");
        ((BillList) list.getControl("billlistap")).select(bills);
        list.itemClick("toolbarap", "exportfiles");
        ListShowParameter picker = (ListShowParameter) list.shownForms().get(0);
        ListView templates = (ListView) Host.open(picker, list);
        if (template == null) {
            templates.pick();
        } else {
            templates.pick(template);
        }
        return list;
    }

    private static byte[] downloaded(ListView list) {
        // If no download line was shown, orElse(null) makes the substring call below fail with a
        // NullPointerException rather than an assertion message.
        String download = list.shown().stream().filter(line -> line.startsWith("download:")).findFirst().orElse(null);
        // The text after the prefix is the key passed to TempFileCache.bytes.
        return TempFileCache.bytes(download.substring("download:".length()));
    }

    @Test
    void theSelectedBillsExportAsTextLinesAndAreLogged() {
        Object txt = template("txt");
        // A disabled template for the same object; the picker rows asserted below must leave it
        // out.
        Host.add("fbd_export_template", "enable", "0", "bizobject", object, "exporttype", "txt");
        ListView list = Host.list("bos_list", "cas_paybill");
        ((BillList) list.getControl("billlistap")).select(complete, lacking);
        list.itemClick("toolbarap", "exportfiles");
        ListView templates = (ListView) Host.open(list.shownForms().get(0), list);
        assertEquals(Collections.singletonList(txt), templates.rows().stream().map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
        templates.pick(txt);
        // Only FK1 is written, its fields joined by a pipe and the line ended by CRLF; FK2, which
        // has no account, is absent.
        assertEquals("FK1|6222\r\n", new String(downloaded(list), StandardCharsets.UTF_8));
        List<DynamicObject> logs = Store.load("bos_applog", null);
        assertEquals("导出网银文件", logs.get(0).get("opname"));
        // The log counts both selected bills: 2 in total, 1 success (FK1) and 1 failure (FK2).
        assertEquals("本次导出共2条，其中成功1条，失败1条。", logs.get(0).get("opdescription"));
    }

    @Test
    void anExcelExportHasTheTitleHeaderAndRowsInSelectionOrder() throws IOException {
        // Index 2 is FK3 only if the store returns bills in insertion order, matching the third
        // add in setUp.
        Object third = Store.load("cas_paybill", null).get(2).getPkValue();
        // FK3 is selected before FK1, so the row order proves selection order rather than bill
        // number order.
        ListView list = exportWith(template("xls"), third, complete);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(downloaded(list)))) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 holds the sheet title, row 1 the column titles, and data starts at row 2.
            assertEquals("付款单网银导出数据", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("收款账号", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("FK3", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals("FK1", sheet.getRow(3).getCell(0).getStringCellValue());
        }
    }

    @Test
    void nothingIsExportedWithoutBillsOrTemplate() {
        ListView none = Host.list("bos_list", "cas_paybill");
        none.itemClick("toolbarap", "exportfiles");
        // With no bills selected, the click opens no picker.
        assertTrue(none.shownForms().isEmpty());
        // pick() with no template shows nothing on the list and writes no log.
        ListView closed = exportWith(null, complete);
        assertTrue(closed.shown().isEmpty());
        assertTrue(Store.load("bos_applog", null).isEmpty());
    }
}
