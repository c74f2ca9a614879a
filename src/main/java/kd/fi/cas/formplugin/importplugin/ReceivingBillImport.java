/*
 * Checks and completes a single receiving bill row before import. beforeImportData builds a
 * ReceivingBillImportService over the row and option maps, runs field checks and lookups, fills
 * payer and bank data, then computes each entry's amounts and local-currency amounts. It sums
 * those into header totals and finally runs the zero-amount check. Any exception stops the chain,
 * is written to the import log through the inherited throwException, and makes the method return
 * false.
 */
package kd.fi.cas.formplugin.importplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.fi.cas.consts.ReceivingBillModel;
import kd.fi.cas.formplugin.importplugin.importservice.ReceivingBillImportService;

/**
 * 收款单导入插件
 */
public class ReceivingBillImport extends BaseBillImport {

    /**
     * Rebuilt for every row in beforeImportData, before billChecks runs, because billChecks uses
     * it.
     */
    private ReceivingBillImportService impService;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        super.beforeImportData(data, option, importlogs);
        impService = new ReceivingBillImportService(data, option);

        try {
            billChecks();
            impService.queryCheck();
            impService.setPayerInfo();
            impService.setPayerBankInfo();
            impService.checkTextLength();
            impService.checkBillStatusByKeyFields();

            // 明细计算
            JSONArray entryList = (JSONArray) data.get("entry");
            JSONObject receivingtype = (JSONObject) data.get("receivingtype");
            String bizType = (String) data.get("biztype");
            // A missing or empty biztype becomes OtherRec and is written back into the row.
            // billChecks has already accepted it as optional, so calcEntryAmt and isZeroReceiving
            // always receive a non-empty type.
            if (bizType == null || "".equals(bizType)) {
                bizType = "OtherRec";
                data.put("biztype", bizType);
            }
            if (entryList != null) {
                for (int i = 0; i < entryList.size(); i++) {
                    JSONObject row = (JSONObject) entryList.get(i);
                    // Runs before the three local-currency conversions of the same row, so they
                    // see any amounts it has set.
                    impService.calcEntryAmt(row, receivingtype, bizType);
                    // 本位币金额计算
                    impService.toLocalAmt("e_actamt", "e_localamt", row);
                    impService.toLocalAmt("e_receivableamt", "e_receivablelocamt", row);
                    impService.toLocalAmt("e_discountamt", "e_discountlocamt", row);
                }
            }

            // 汇总计算
            Map<String, String> sumRelation = new HashMap<>();
            // Each entry field is summed into a header field: e_actamt into actrecamt and
            // e_localamt into localamt. Summing comes after the loop so every row already has its
            // local amount.
            sumRelation.put("e_actamt", "actrecamt");
            sumRelation.put("e_localamt", "localamt");
            impService.toSumAmt(sumRelation, entryList);

            // 0元收款判断
            impService.isZeroReceiving(receivingtype, bizType);

        } catch (Exception exc) {
            throwException(exc, importlogs);
            return false;
        }

        return true;
    }


    /**
     * Runs the header checks in a fixed order, then reads accountbank and payeebank from data and
     * passes both, with Boolean.FALSE, to the bank and account check. Exceptions propagate to the
     * catch in beforeImportData.
     */
    private void billChecks() throws Exception {

        // 组织
        impService.checkOrg();

        // 检查日期-非空
        impService.checkNull("bizdate", ResManager.loadKDString("业务日期", "ReceivingBillImport_0", "fi-cas-formplugin"));

        // 检查收款类型
        impService.checkF7("receivingtype", ResManager.loadKDString("收款类型", "ReceivingBillImport_1", "fi-cas-formplugin"), true, null);

        // 检查付款人类型
        impService.checkEnum("payertype", ResManager.loadKDString("付款人类型", "ReceivingBillImport_2", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_PAYERTYPE, null);

        // 检查本位币
        impService.checkF7("basecurrency", ResManager.loadKDString("本位币", "ReceivingBillImport_3", "fi-cas-formplugin"), true, "CNY");

        // 检查业务类型
        impService.checkEnum("biztype", ResManager.loadKDString("单据类型", "ReceivingBillImport_4", "fi-cas-formplugin"), false, ReceivingBillModel.HEAD_ENUMS_BIZTYPE, null);

        // 汇率信息校正，注意保持执行顺序
        impService.checkExchangeRate();
        // 银行和收款银行账号校验
        JSONObject payeeAcctBankJson = (JSONObject) data.get("accountbank");
        JSONObject payeeBankJson = (JSONObject) data.get("payeebank");
        impService.checkBankAndAcctBank(payeeAcctBankJson, payeeBankJson, Boolean.FALSE);
    }
}
