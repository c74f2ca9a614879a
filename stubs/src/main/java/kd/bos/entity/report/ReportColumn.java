// Stand-in for the host platform's type: a report column showing a field of the result.
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
