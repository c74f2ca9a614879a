// Stand-in for the host platform's type: the base of form plug-ins; the hooks do nothing until a plug-in overrides them.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        for (String key : keys) {
            getControl(key).addClickListener(this);
        }
    }

    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            ((Toolbar) getControl(key)).addItemClickListener(this);
        }
    }

    public void initialize() {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void beforeClosed(BeforeClosedEvent e) {
    }
}
