/*
 * Writes the export as an XLSX workbook with a single sheet named after the title. Row 0 holds the
 * title, row 1 holds the column names taken from the first bill, and each bill's values go on the
 * rows below it. The workbook is written to memory and returned as a byte stream.
 */
package kd.fi.cas.business.ebank.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.form.IFormView;
import kd.fi.cas.business.ebank.EBankFileCreateAPI;
import kd.fi.cas.consts.ExportDetail;
import kd.fi.cas.consts.FetchDataReponse;

/**
 * 网银导出EXCEL文件：the title, a header of the column names, then a row per bill.
 */
public class EBankExcelFileCreateImpl extends EBankFileCreateAPI {

    public EBankExcelFileCreateImpl(IFormView view, String entityName) {
        super(view, entityName);
    }

    @Override
    public InputStream createFileContent(FetchDataReponse response, String title) throws IOException {
        // Both resources close when the block ends, but the stream built from the copied bytes
        // stays readable after that.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(title);
            sheet.createRow(0).createCell(0).setCellValue(title);
            List<Collection<ExportDetail>> rows = rows(response);
            // Column names come only from the first bill's details, so every bill is expected to
            // have the same columns in the same order; with no bills there is no header row.
            if (!rows.isEmpty()) {
                Row header = sheet.createRow(1);
                int column = 0;
                for (ExportDetail detail : rows.get(0)) {
                    header.createCell(column++).setCellValue(detail.getName());
                }
            }
            // Bill i goes on sheet row i + 2, below the title and the header; for example, three
            // bills fill rows 2, 3 and 4.
            for (int i = 0; i < rows.size(); i++) {
                Row row = sheet.createRow(i + 2);
                int column = 0;
                for (ExportDetail detail : rows.get(i)) {
                    // A bill with more details than the first bill has cells past the last header
                    // column.
                    row.createCell(column++).setCellValue(detail.getValue());
                }
            }
            workbook.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }
}
