// Stand-in for the host platform's type: the model of a report's list: the page (and control) its result is kept under.
package kd.bos.mvc.report;

import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;

public class ReportListModel {
    private String pageId;
    private String ctrlId;

    public ReportListModel() {
    }

    public ReportListModel(String pageId, String ctrlId) {
        this.pageId = pageId;
        this.ctrlId = ctrlId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getCtrlId() {
        return ctrlId;
    }

    public ReportQueryParam getReportQueryParam() {
        return ReportCacheManager.getInstance().getCache().getReportQueryParam(pageId);
    }
}
