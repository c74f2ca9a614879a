// Stand-in for the host platform's type: a report's list; submitTask runs the list plug-in the report names and keeps
// the rows and columns as the result of the model's page (an asynchronous task once the request has ended).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.cache.CachedDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.plugin.AbstractReportListDataPlugin;

public class ReportList extends Control {
    private final ReportView view;
    private final ReportListModel model;
    private boolean asynQuery;

    public ReportList(String key, ReportView view) {
        super(key);
        this.view = view;
        this.model = new ReportListModel(view.getPageId(), key);
    }

    public ReportListModel getReportModel() {
        return model;
    }

    /** An asynchronous task's result is kept only once the request that submitted it has ended. */
    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }

    public void submitTask(ReportQueryParam queryParam, Object selectedObj) {
        String pageId = model.getPageId();
        if (asynQuery) {
            view.later(() -> run(queryParam, selectedObj, pageId));
        } else {
            run(queryParam, selectedObj, pageId);
        }
    }

    private void run(ReportQueryParam queryParam, Object selectedObj, String pageId) {
        try {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) Class.forName(view.getReportPlugin("list"))
                    .getDeclaredConstructor().newInstance();
            DataSet rows = plugin.query(queryParam, selectedObj);
            CachedDataSet cached = new CachedDataSet(rows.remaining(), rows.getRowMeta());
            IReportCache cache = ReportCacheManager.getInstance().getCache();
            cache.setReportQueryParam(pageId, queryParam);
            cache.setReportTaskResult(pageId, getKey(), new ReportTaskResult(cached.getCacheId(), plugin.getColumns(new ArrayList<>())));
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of the model's page's result (none before a query). */
    public List<DynamicObject> rows() {
        return rows(model.getPageId(), getKey());
    }

    /** The rows of a page's result for a list control (none when it has none). */
    public static List<DynamicObject> rows(String pageId, String ctrlId) {
        ReportTaskResult result = ReportCacheManager.getInstance().getCache().getReportTaskResult(pageId, ctrlId);
        return result == null ? new ArrayList<>() : Algo.getCacheDataSet(result.getResultId()).toDataSet(null, false).remaining();
    }
}
