package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单导入服务：the checks and amounts of one row of a receiving bill import.
 */
public class ReceivingBillImportService extends BaseImportService {

    public ReceivingBillImportService(Map<String, Object> data, Map<String, Object> option) {
        super("cas_recbill", data, option);
    }

    /**
     * 付款人：the id of the record named payername in the entity the payer type names, by number, else by name; left
     * as it is when none is found or the payer is of another type.
     */
    public void setPayerInfo() {
        String payerType = (String) data.get("payertype");
        Object payerName = data.get("payername");
        // A missing payer type or name, or type "other", leaves the row unchanged.
        if (EmptyUtil.isEmpty(payerType) || EmptyUtil.isEmpty(payerName) || "other".equals(payerType)) {
            return;
        }
        // The number is tried first, so a record whose number matches wins over one whose name
        // matches.
        DynamicObject payer = QueryServiceHelper.queryOne(payerType, "id", new QFilter[]{new QFilter("number", "=", payerName)});
        if (payer == null) {
            payer = QueryServiceHelper.queryOne(payerType, "id", new QFilter[]{new QFilter("name", "=", payerName)});
        }
        if (payer != null) {
            // Stored as the id, replacing any value the row had under payer.
            data.put("payer", payer.getLong("id"));
        }
    }

    /**
     * 收款银行：an empty payee bank takes the bank of the payee account.
     */
    public void setPayerBankInfo() {
        // A payee bank already given is never overwritten.
        if (EmptyUtil.isNoEmpty(data.get("payeebank"))) {
            return;
        }
        DynamicObject accountBank = importHelper.loadBasedata("accountbank");
        DynamicObject bank = accountBank == null ? null : accountBank.getDynamicObject("bank");
        if (bank != null) {
            // Built in the map shape that ImportHelper.loadBasedata reads, so the bank is found by
            // id.
            JSONObject payeeBank = new JSONObject();
            payeeBank.put("importprop", "id");
            payeeBank.put("id", bank.getPkValue());
            data.put("payeebank", payeeBank);
        }
    }

    /**
     * 分录实收金额：an empty e_actamt is the receivable amount less the discount and the fee.
     */
    public void calcEntryAmt(JSONObject row, JSONObject receivingtype, String biztype) {
        // Only an absent actual amount is computed. With no receivable amount the row is left
        // unchanged.
        if (row.get("e_actamt") == null && row.get("e_receivableamt") != null) {
            // For example, receivable 100 less discount 5 less fee 2 gives 93.
            BigDecimal actAmt = parseBigDecimal(row.get("e_receivableamt")).subtract(parseBigDecimal(row.get("e_discountamt")))
                    .subtract(parseBigDecimal(row.get("e_fee")));
            row.put("e_actamt", actAmt);
        }
    }

    /**
     * 0元收款：a bill whose e_actamt total (actrecamt) is zero is not imported.
     */
    public void isZeroReceiving(JSONObject receivingtype, String biztype) throws Exception {
        HashMap<String, String[]> entrys = new HashMap<>();
        // Maps the header total actrecamt to its entry field e_actamt.
        entrys.put("actrecamt", new String[]{"e_actamt"});
        HashMap<String, BigDecimal> summarys = new HashMap<>();
        // An absent header total is passed as null rather than zero.
        summarys.put("actrecamt", data.get("actrecamt") == null ? null : parseBigDecimal(data.get("actrecamt")));
        isZero(entrys, summarys);
    }
}
