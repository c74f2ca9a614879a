// Stand-in for the host platform's type: a plug-in of a report form: its filter panel's defaults and checks.
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractReportFormPlugin extends AbstractFormPlugin {
    /** The report opens: the filter's first values. */
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** Before each query: false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }
}
