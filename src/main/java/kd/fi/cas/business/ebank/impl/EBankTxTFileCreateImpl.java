/*
 * Writes the export as plain text with one line per bill. Each line holds that bill's detail
 * values in column order, joined by "|" and ended with CRLF. The text is returned as UTF-8 bytes,
 * and the title is not used.
 */
package kd.fi.cas.business.ebank.impl;

import java.io.InputStream;
import java.util.Collection;
import java.util.StringJoiner;

import kd.bos.form.IFormView;
import kd.fi.cas.business.ebank.EBankFileCreateAPI;
import kd.fi.cas.consts.ExportDetail;
import kd.fi.cas.consts.FetchDataReponse;

/**
 * 网银导出TXT文件：a line per bill, its values joined by "|".
 */
public class EBankTxTFileCreateImpl extends EBankFileCreateAPI {

    public EBankTxTFileCreateImpl(IFormView view, String entityName) {
        super(view, entityName);
    }

    @Override
    public InputStream createFileContent(FetchDataReponse response, String title) {
        StringBuilder text = new StringBuilder();
        for (Collection<ExportDetail> row : rows(response)) {
            StringJoiner line = new StringJoiner("|");
            // StringJoiner writes a null value as the text "null"; values that contain "|" are not
            // escaped.
            row.forEach(detail -> line.add(detail.getValue()));
            // For values "A" and "100" this appends "A|100\r\n"; a bill with no details gives an
            // empty line.
            text.append(line).append("\r\n");
        }
        return createFileContent(text.toString());
    }
}
