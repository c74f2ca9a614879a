/*
 * Validates one row of receiving type import data: ispartreceivable must be present and biztype
 * must be non-empty. A failed check throws through addErrMessage, the catch logs it via
 * throwException, and beforeImportData returns false.
 */
package kd.fi.cas.formplugin.importplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.util.ExceptionUtils;

/**
 * 收款类型导入插件
 */
public class ReceivingTypeImport implements IImportPlugin {
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {

        try {
            // 检查参与应收结算是否设置
            Boolean isPartReceivable = (Boolean) data.get("ispartreceivable");
            // Since addErrMessage throws, a row missing both fields is logged only for
            // ispartreceivable.
            if (isPartReceivable == null) {
                addErrMessage(ResManager.loadKDString("数据行或者分录行存在必录项未录入：参与应收结算。", "ReceivingTypeImport_0", "fi-cas-formplugin"));
            }

            // 检查业务类型是否设置
            String bizType = (String) data.get("biztype");
            if (StringUtils.isEmpty(bizType)) {
                addErrMessage(ResManager.loadKDString("数据行或者分录行存在必录项未录入：业务类型。", "ReceivingTypeImport_1", "fi-cas-formplugin"));
            }
        } catch (Exception exc) {
            throwException(exc, importlogs);
            return false;
        }

        return true;
    }

    private void addErrMessage(String message) {
        throw new KDBizException(message);
    }

    /**
     * 将异常信息记录到导入日志
     */
    public void throwException(Exception exc, List<ImportLogger.ImportLog> importlogs) {
        // A KDBizException logs only its message; other exceptions, such as a ClassCastException
        // from a non-Boolean ispartreceivable, log the stack trace text.
        if (exc instanceof KDBizException) {
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
        } else {
            importlogs.add(new ImportLogger.ImportLog(ExceptionUtils.getExceptionStackTraceMessage(exc)));
        }
    }
}
