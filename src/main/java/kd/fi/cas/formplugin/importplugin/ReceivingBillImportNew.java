/*
 * Batch version of the receiving bill import. The framework is told to always analyse rows in
 * batches, with the batch size read from cas_extend_config. Before each batch is saved, check
 * builds a ReceivingBillImportServiceNew over the whole row list, the logger and the context
 * options. It runs header checks, lookups, payer and bank filling, amount calculation and the
 * zero-amount check across all rows, then removes the rows flagged as errors. Rows are flagged
 * through the service and logger, while an unexpected exception aborts the batch as a KDException.
 */
package kd.fi.cas.formplugin.importplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.consts.ReceivingBillModel;
import kd.fi.cas.formplugin.importplugin.importservice.ReceivingBillImportServiceNew;

public class ReceivingBillImportNew extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(ReceivingBillImportNew.class);

    private ReceivingBillImportServiceNew impService;

    /**
     * Threshold in getBatchSize: a configured size is used only if it is strictly greater than
     * this.
     */
    private int BATCHSIZE_MIN = 1000;

    /**
     * Batch size returned when no larger valid value is configured or the lookup fails.
     */
    private int BATCHSIZE_DEFAULT = 8000;

    // 开启批量分析模式
    protected boolean isForceBatch() {
        return true;
    }

    // 设置分析批次量
    protected int getBatchImportSize() {
        // Delegates to getBatchSize, which repeats the configuration lookup on every call.
        return getBatchSize();
    }

    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        log.info("ReceivingBillImportNew.beforeSave.rowdatas:{}", rowdatas.size());
        this.check(rowdatas, logger);
    }


    private void check(List<ImportBillData> rowdatas, ImportLogger logger) {
        // A fresh service is created for each batch, so nothing carries over from the previous
        // batch through this field.
        this.impService = new ReceivingBillImportServiceNew(rowdatas, logger, ctx.getOption());
        try {

            // 收款单数据校验
            billChecks(rowdatas, logger);

            // 查询校验
            impService.queryCheck(rowdatas, logger);

            // 付款人信息处理
            impService.setPayerInfo(rowdatas, logger);

            // 银行账号信息赋值处理
            impService.setPayerBankInfo(rowdatas, logger);

            // 检查超长字段
            impService.checkTextLength(rowdatas, logger);

            // 检查单据状态
            impService.checkBillStatusByKeyFields(rowdatas, logger);

            // 金额细化
            impService.doAmt(rowdatas, logger);

            // 汇总金额计算
            impService.toSumAmt(rowdatas);

            // 0元收款判断 校验
            impService.isZeroReceiving(rowdatas, logger);

            // 删除错误数据行
            impService.removeErrRows(rowdatas);


        } catch (Exception exc) {
            // 抛出全局异常
            log.info(ExceptionUtils.getExceptionStackTraceMessage(exc));
            // Any exception from the chain is logged with its stack trace and rethrown as a system
            // error, leaving this method instead of marking a single row. Later steps in the
            // chain, including removeErrRows, then do not run.
            throw new KDException(exc, BosErrorCode.systemError);
        }

    }

    private void billChecks(List<ImportBillData> rowdatas, ImportLogger logger) throws Exception {

        // 组织
        impService.checkOrg(rowdatas, logger);
        // Organisation is checked for all rows first. The loop then skips rows already flagged, so
        // a row with a bad organisation gets no further field messages. The exchange rate check
        // runs after the loop over all rows.
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();

            if (impService.isErrRow(rowdata))
                continue;

            // 检查日期-非空
            impService.checkNull(rowdata, logger, data, "bizdate", ResManager.loadKDString("业务日期", "ReceivingBillImport_0", "fi-cas-formplugin"));

            // 检查收款类型
            impService.checkF7(rowdata, logger, data, "receivingtype", ResManager.loadKDString("收款类型", "ReceivingBillImport_1", "fi-cas-formplugin"), true, null);

            // 检查付款人类型
            impService.checkEnum(rowdata, logger, data, "payertype", ResManager.loadKDString("付款人类型", "ReceivingBillImport_2", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_PAYERTYPE, null);

            // 检查本位币
            impService.checkF7(rowdata, logger, data, "basecurrency", ResManager.loadKDString("本位币", "ReceivingBillImport_3", "fi-cas-formplugin"), true, "CNY");

            // 检查业务类型
            impService.checkEnum(rowdata, logger, data, "biztype", ResManager.loadKDString("单据类型", "ReceivingBillImport_4", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_BIZTYPE, null);
        }

        // 检查汇率
        impService.checkExchangeRate(rowdatas, logger);
    }

    /**
     * 从扩展配置读取批次大小，未配置或不大于下限时使用默认值
     */
    private int getBatchSize() {
        try {
            QFilter numberFilter = new QFilter("number", "=", "fi.cas.import.recbill.batchsize");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject batchDy = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config",
                    "configvalue", new QFilter[]{numberFilter, enableFilter});
            // Example: a configvalue of " 5000 " trims to 5000, which exceeds 1000 and is
            // returned. "1000" or "800" fall through to 8000. A non-numeric value throws
            // NumberFormatException, which is caught and also gives 8000. A missing or disabled
            // entry leaves batchDy null and gives 8000.
            if (batchDy != null) {
                int batch = Integer.parseInt(batchDy.getString("configvalue").trim());
                if (batch > BATCHSIZE_MIN) {
                    return batch;
                }
            }
        } catch (Exception e) {
            return BATCHSIZE_DEFAULT;
        }
        return BATCHSIZE_DEFAULT;
    }
}
