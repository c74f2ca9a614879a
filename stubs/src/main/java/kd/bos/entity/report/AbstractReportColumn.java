// Stand-in for the host platform's type: a column of a report's list.
package kd.bos.entity.report;

public class AbstractReportColumn {
}
