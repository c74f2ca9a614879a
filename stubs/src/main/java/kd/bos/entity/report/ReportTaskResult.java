// Stand-in for the host platform's type: a report query's result: the cached rows' id and the columns.
package kd.bos.entity.report;

import java.util.List;

public class ReportTaskResult {
    private final String resultId;
    private final List<AbstractReportColumn> reportColumns;

    public ReportTaskResult(String resultId, List<AbstractReportColumn> reportColumns) {
        this.resultId = resultId;
        this.reportColumns = reportColumns;
    }

    public String getResultId() {
        return resultId;
    }

    public List<AbstractReportColumn> getReportColumns() {
        return reportColumns;
    }
}
