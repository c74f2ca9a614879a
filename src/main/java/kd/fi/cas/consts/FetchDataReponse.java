/*
 * Result of fetching export data: a header with the export format and a body with the details and
 * failed bills. The exporters read only the "body" entry of the details.
 */
package kd.fi.cas.consts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 网银导出取数结果：the header, and the body: "body" → bill id → column → detail, with the bills that failed.
 */
public class FetchDataReponse {

    private ExportHeader header;
    private Body body;

    public ExportHeader getHeader() {
        return header;
    }

    public void setHeader(ExportHeader header) {
        this.header = header;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * 取数明细
     */
    public static class Body {

        /**
         * Keys are section name, then bill id, then column key; the default LinkedHashMaps keep
         * insertion order, which becomes the row and cell order of the files.
         */
        private Map<String, Map<Long, Map<String, ExportDetail>>> details = new LinkedHashMap<>();
        /**
         * Failed bill id → message text.
         */
        private Map<Long, String> failureDatas = new LinkedHashMap<>();

        public Map<String, Map<Long, Map<String, ExportDetail>>> getDetails() {
            return details;
        }

        public void setDetails(Map<String, Map<Long, Map<String, ExportDetail>>> details) {
            this.details = details;
        }

        public Map<Long, String> getFailureDatas() {
            return failureDatas;
        }

        public void setFailureDatas(Map<Long, String> failureDatas) {
            this.failureDatas = failureDatas;
        }
    }
}
