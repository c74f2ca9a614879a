/*
 * Builds an export file from a bank export response and stores it in the temporary file cache. A
 * subclass implements createFileContent(response, title) to lay out the rows that rows() extracts;
 * createFileContent(String) turns plain text into a UTF-8 stream. writeTemporaryFile then saves
 * that stream under a name from getTemporaryFilename and returns its address. The view and entity
 * name are fixed when the object is built.
 */
package kd.fi.cas.business.ebank;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.fi.cas.consts.ExportDetail;
import kd.fi.cas.consts.FetchDataReponse;

/**
 * 网银导出文件：builds the file of an export response and keeps it as a temporary file.
 */
public abstract class EBankFileCreateAPI {

    /**
     * 临时文件保留秒数
     */
    private static final int TIMEOUT = 5 * 60;

    /**
     * Form view and entity that this exporter is built for; both are set once in the constructor
     * and are not reassigned.
     */
    protected final IFormView view;
    protected final String entityName;

    protected EBankFileCreateAPI(IFormView view, String entityName) {
        this.view = view;
        this.entityName = entityName;
    }

    /**
     * 文件名：the entity and the time, with the extension.
     */
    public String getTemporaryFilename(String entityName, String extension) {
        // Uses the entityName parameter, not the field. Second precision means two calls in the
        // same second give the same name, for example "cas_paybill_20240101093000.txt" for both.
        return entityName + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + extension;
    }

    /**
     * Passes a null title to the subclass; the text exporter ignores the title, while the Excel
     * one uses it as the sheet name and first cell.
     */
    public InputStream createFileContent(FetchDataReponse response) throws IOException {
        return createFileContent(response, null);
    }

    /**
     * Subclasses return the finished file as a stream that can be read from the start.
     */
    public abstract InputStream createFileContent(FetchDataReponse response, String title) throws IOException;

    /**
     * 错误信息文件
     */
    public InputStream createFileContent(String message) {
        // Encodes the text as UTF-8 bytes; the text exporter also uses this to wrap its joined
        // lines.
        return new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 写临时文件, returning its address.
     */
    public String writeTemporaryFile(InputStream content, String fileName) throws IOException {
        // The cached file lives for TIMEOUT seconds (300, five minutes), so the returned address
        // stops working after that.
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, content, TIMEOUT);
    }

    /**
     * 各单据的导出明细, in the body's order.
     */
    protected List<Collection<ExportDetail>> rows(FetchDataReponse response) {
        // Takes the "body" entry of the details: bill id → column key → detail; each bill's column
        // details become one row.
        List<Collection<ExportDetail>> rows = new ArrayList<>();
        Map<Long, Map<String, ExportDetail>> body = response.getBody().getDetails().get("body");
        // A response with no "body" entry gives an empty list, and the exporters then write a
        // title-only or empty file.
        if (body != null) {
            // Rows follow the iteration order of the body map, and cells follow each bill's column
            // map; the default maps in FetchDataReponse.Body keep insertion order.
            body.values().forEach(bill -> rows.add(bill.values()));
        }
        return rows;
    }
}
