// The stand-in's print progress form (bos_printing): it records the print it is opened for: the form, the template and
// the report rows of the page its extParam names (pageIDForPrint), with their orgs. Closing it calls its opener back.
package stubs.host;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;

public class PrintingProgress extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<?, ?> param = (Map<?, ?>) getView().getFormShowParameter().getCustomParam("printParam");
        Map<?, ?> extParam = (Map<?, ?>) param.get("extParam");
        getModel().setValue("formid", param.get("formid"));
        getModel().setValue("templateid", param.get("defaulttemplateid"));
        if (extParam != null) {
            List<DynamicObject> rows = ReportList.rows((String) extParam.get("pageIDForPrint"), "reportlistap");
            getModel().setValue("rowcount", rows.size());
            getModel().setValue("orgids", rows.stream().map(row -> String.valueOf(row.get("orgid"))).distinct().collect(Collectors.joining(",")));
        }
    }
}
