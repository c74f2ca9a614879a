// Stand-in for the host platform's type: the report cache, kept in memory.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

/**
 * Every cache from getCache shares one in-memory map; query params sit under the page id, task
 * results under pageId + "/" + ctrlId.
 */
public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String, Object> values = new HashMap<>();

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return new IReportCache() {
            @Override
            public ReportQueryParam getReportQueryParam(String pageId) {
                return (ReportQueryParam) values.get(pageId);
            }

            @Override
            public void setReportQueryParam(String pageId, ReportQueryParam queryParam) {
                values.put(pageId, queryParam);
            }

            @Override
            public ReportTaskResult getReportTaskResult(String pageId, String ctrlId) {
                return (ReportTaskResult) values.get(pageId + "/" + ctrlId);
            }

            @Override
            public void setReportTaskResult(String pageId, String ctrlId, ReportTaskResult result) {
                values.put(pageId + "/" + ctrlId, result);
            }
        };
    }
}
