/*
 * One cell of a bank export: name is the column title, used for the Excel header, and value is the
 * bill's text for that column.
 */
package kd.fi.cas.consts;

/**
 * 网银导出的一格：a column's title and the bill's value.
 */
public class ExportDetail {

    /**
     * Column title; only the first bill's names become the Excel header row.
     */
    private String name;
    /**
     * Cell text as written to either file format.
     */
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
