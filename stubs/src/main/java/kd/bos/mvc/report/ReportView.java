// Stand-in for the host platform's type: a report form. Its filter panel is the form's own fields and entries;
// "report": {"tree": class, "list": class} in its metadata names the plug-ins that fill its tree (reporttreeap) and
// list (reportlistap). At open the form plug-ins set the first filter (initDefaultQueryParam); query(node) plays the
// user's query: verifyQuery (false stops it), the tree, then the list's rows for the node chosen.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.report.plugin.AbstractReportTreeDataPlugin;
import stubs.host.FormView;
import stubs.host.Metadata;

public class ReportView extends FormView {
    private ReportQueryParam queryParam = new ReportQueryParam();
    private final List<Runnable> later = new ArrayList<>();

    public ReportView(FormShowParameter parameter, DynamicObject data) {
        super(parameter, null, data, Metadata.form(parameter.getFormId()), null);
    }

    /** The class of the report's "tree" or "list" plug-in. */
    public String getReportPlugin(String kind) {
        return meta.getJSONObject("report").getString(kind);
    }

    /** An asynchronous task of the request: it runs once the request has ended. */
    public void later(Runnable task) {
        later.add(task);
    }

    @Override
    protected void flush() {
        super.flush();
        List<Runnable> tasks = new ArrayList<>(later);
        later.clear();
        tasks.forEach(Runnable::run);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    @Override
    protected void beforeBind() {
        queryParam = filter();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) plugin).initDefaultQueryParam(queryParam);
            }
        }
    }

    /** The filter panel's values: a field each (an empty multi-select is null), the entries' rows by entry. */
    private ReportQueryParam filter() {
        ReportQueryParam param = new ReportQueryParam();
        DynamicObject data = getModel().getDataEntity();
        for (DynamicProperty property : data.getDataEntityType().getProperties()) {
            Object value = data.get(property.getName());
            if ("entry".equals(property.getKind())) {
                param.getFilter().getOtherEntryFilter().put(property.getName(), new ArrayList<>((DynamicObjectCollection) value));
            } else if (!"id".equals(property.getName())) {
                boolean empty = value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty();
                param.getFilter().addFilterItem(property.getName(), empty ? null : value);
            }
        }
        return param;
    }

    /** The user queries with the tree node chosen (or null); the list's rows, or null when a check stopped it. */
    public List<DynamicObject> query(Object selectedNode) throws Throwable {
        queryParam = filter();
        for (AbstractFormPlugin plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(queryParam)) {
                flush();
                return null;
            }
        }
        if (getReportPlugin("tree") != null) {
            AbstractReportTreeDataPlugin tree = (AbstractReportTreeDataPlugin) Class.forName(getReportPlugin("tree"))
                    .getDeclaredConstructor().newInstance();
            ((TreeView) getControl("reporttreeap")).setNodes(tree.query(queryParam, "reporttreeap"));
        }
        if (getReportPlugin("list") == null) {
            flush();
            return new ArrayList<>();
        }
        ReportList list = getControl("reportlistap");
        list.submitTask(queryParam, selectedNode);
        flush();
        return list.rows();
    }
}
