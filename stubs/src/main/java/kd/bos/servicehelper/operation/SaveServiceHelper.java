// Stand-in for the host platform's type: saves objects in the stand-in's store (new ids for records and entry rows).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(obj);
        }
        return dataEntities;
    }

    /** Runs the save operation on the objects; the stand-in has no operation plug-ins, so it saves them: their pks. */
    public static OperationResult saveOperate(String operationKey, String entityName, DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
        OperationResult result = new OperationResult(true);
        for (DynamicObject saved : dataEntities) {
            result.getSuccessPkIds().add(saved.getPkValue());
        }
        return result;
    }
}
