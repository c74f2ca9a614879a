// Stand-in for the host platform's type: gives a report's list its rows and columns.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractReportListDataPlugin {
    /** The rows for the filter and the tree node chosen (or what a task was submitted with). */
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        return columns;
    }
}
