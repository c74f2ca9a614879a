// Stand-in for the host platform's type: the reports' query params and results, by page id (and list control).
package kd.bos.entity.report;

public interface IReportCache {
    ReportQueryParam getReportQueryParam(String pageId);

    void setReportQueryParam(String pageId, ReportQueryParam queryParam);

    ReportTaskResult getReportTaskResult(String pageId, String ctrlId);

    void setReportTaskResult(String pageId, String ctrlId, ReportTaskResult result);
}
