/*
 * Form plugin for a write-back configuration bill. New and copied bills get the number field set,
 * and the name is rebuilt from the target and source entity names whenever either one changes.
 * Before save, save-and-new or submit, the operation is cancelled if two entry rows share the same
 * operation key.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class WriteBackConfigEdit extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill takes the prefix from genNumber as its number.
        getModel().setValue("number", genNumber());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // A copy does not keep the source bill's number; it is reset to the same prefix as a new
        // bill.
        getModel().setValue("number", genNumber());
    }

    /*生成编号*/
    private String genNumber() {
        // Returns the same constant on every call, with no counter or lookup.
        return "WBConfig-";
    }

    /*属性值改变事件*/
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A change to either entity field triggers the rebuild, so the name follows whichever side
        // was picked last.
        if("targetentity".equals(key)|| "sourceentity".equals(key)){
            DynamicObject targetEntity = (DynamicObject) getModel().getValue("targetentity");
            DynamicObject sourceEntity = (DynamicObject) getModel().getValue("sourceentity");
            // If one side is still empty, the name keeps its current value instead of being
            // cleared.
            if(targetEntity==null||sourceEntity==null){
                return;
            }
            String targetName = targetEntity.getString("name");
            String sourceName = sourceEntity.getString("name");
            // The target name fills the first placeholder and the source name the second, each
            // as it is.
            String configName = String.format(ResManager.loadKDString("%1$s反写%2$s配置","WriteBackConfigEdit_0",
                    "fi-cas-formplugin"), targetName,sourceName);
            getModel().setValue("name",configName);
        }
    }

    /*保存、提交前校验分录操作标识不可重复*/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only these three operation keys run the check; any other operation passes through
        // unchecked.
        if("save".equals(operateKey)||"saveandnew".equals(operateKey)||"submit".equals(operateKey)){
            DynamicObjectCollection entryList = getModel().getEntryEntity("entry");
            if(entryList.isEmpty()){
                return;
            }
            Map<String, List<DynamicObject>> operationMap = entryList.stream()
                    .collect(Collectors.groupingBy(e -> e.getString("operation")));
            for (Map.Entry<String, List<DynamicObject>> entry : operationMap.entrySet()) {
                // Rows with operations a, b, a give group a two rows, so the operation is
                // cancelled and the tip names a.
                if(entry.getValue()!=null&&entry.getValue().size()>1){
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("%s：操作标识不可重复。","WriteBackConfigEdit_2",
                            "fi-cas-formplugin");
                    // Only the first duplicate found is reported, and the map's iteration order
                    // decides which one that is.
                    getView().showTipNotification(String.format(msg,entry.getKey()));
                    return;
                }
            }

        }
    }
}
