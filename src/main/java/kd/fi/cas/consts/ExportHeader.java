package kd.fi.cas.consts;

/**
 * 网银导出的文件头：the export format ("txt" or "xls").
 */
public class ExportHeader {

    /**
     * The format name as given, such as "txt" or "xls".
     */
    private String exportType;

    public String getExportType() {
        return exportType;
    }

    public void setExportType(String exportType) {
        this.exportType = exportType;
    }
}
