/*
 * Import plugin base that keeps the current row's data for subclasses and lets every row through
 * beforeImportData. throwException turns an exception into an import log entry instead of
 * rethrowing it.
 */
package kd.fi.cas.formplugin.importplugin;

import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.util.ExceptionUtils;

/**
 * 单据导入插件基类：keeps the row's data for the subclass's checks.
 */
public class BaseBillImport implements IImportPlugin {

    /**
     * Replaced on each beforeImportData call, so it holds the row seen last.
     */
    protected Map<String, Object> data;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        this.data = data;
        return true;
    }

    /**
     * 将异常信息记录到导入日志
     */
    public void throwException(Exception exc, List<ImportLogger.ImportLog> importlogs) {
        // A business exception logs only its message; any other exception logs its full stack
        // trace text.
        if (exc instanceof KDBizException) {
            importlogs.add(new ImportLogger.ImportLog(exc.getMessage()));
        } else {
            importlogs.add(new ImportLogger.ImportLog(ExceptionUtils.getExceptionStackTraceMessage(exc)));
        }
    }
}
