// Stand-in for the host platform's type: the base of list plug-ins; the hooks do nothing until a plug-in overrides them.
package kd.bos.list.plugin;

import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public class AbstractListPlugin extends AbstractFormPlugin {
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }
}
