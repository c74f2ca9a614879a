/*
 * Fills in payee-type display text and masks or decodes amount fields while cas_agentpaybill bills
 * are printed. customPrintDataEntities runs first and, for each bill header, queues that bill's
 * encryption flag and currency precision in two parallel lists. afterOutputElement then takes one
 * entry from each queue whenever an "agentpaybill" element is output, so headers must reach it in
 * the same order they were queued. Until the next bill starts, that flag and precision decide how
 * the amount, currency-sign and bank-account elements are rendered.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.IPrintScriptable;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.plugin.args.OutputElementArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AgentPayBillHelper;

/**
 * 代付单打印处理,处理加密
 */
public class AgentPayBillPrintPlugin extends AbstractPrintServicePlugin {

    /**
     * Encryption flag of the bill whose elements are currently being output; it is set when the
     * "agentpaybill" element arrives and stays in force until the next one.
     */
    private boolean isEncryption = false;
    /**
     * Precision of the bill whose elements are being output, taken from scaleList with its flag; 2
     * for a bill without a currency.
     */
    private int scale = 2;

    /**
     * Queue of one precision per bill header, filled and consumed beside encryptList.
     */
    private final List<Integer> scaleList = new ArrayList<>(10);

    /**
     * Queue of one isencryption flag per bill header, in data-entity order, consumed from the
     * front in afterOutputElement.
     */
    private final List<Boolean> encryptList = new ArrayList<>(10);

    /**
     * 自定义处理数据,按收款人类型填充收款人类型显示文本。
     *
     * @param e 传入参数
     */
    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
        for (DynamicObject info : e.getDataEntities()) {
            // Entry rows and data entities of other types are skipped, so each queue gains exactly
            // one item per cas_agentpaybill header.
            if (info.getDataEntityType() instanceof EntryType
                    || !"cas_agentpaybill".equals(info.getDataEntityType().getName())) {
                continue;
            }
            DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(info.getPkValue(),
                    "cas_agentpaybill", "payeetype,isencryption,currency");
            String payeeType = agentPayBill.getString("payeetype");
            encryptList.add(agentPayBill.getBoolean("isencryption"));
            DynamicObject currency = agentPayBill.getDynamicObject("currency");
            // A bill without a currency falls back to precision 2.
            scaleList.add(currency != null ? currency.getInt("priceprecision") : 2);
            // "other" gets fixed localized text. Any other value takes the name of the matching
            // combo item, and if no item matches, payeetypelist is left unset.
            if ("other".equals(payeeType)) {
                info.set("payeetypelist", ResManager.loadKDString("其他", "AgentPayBillPrintPlugin_0", "fi-cas-formplugin", new Object[0]));
            } else {
                ItemClassTypeProp property = (ItemClassTypeProp) info.getDataEntityType()
                        .getProperty("payeetype");
                List<ValueMapItem> comboItems = property.getComboItems();
                for (ValueMapItem item : comboItems) {
                    if (item.getValue().equals(payeeType)) {
                        info.set("payeetypelist", item.getName());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void afterOutputElement(OutputElementArgs e) {
        super.afterOutputElement(e);
        if (e.getKey() == null) {

            return;
        }
        if ("agentpaybill".equals(e.getKey())) {
            // Needs one queued item per "agentpaybill" element; with an empty queue get(0) and
            // remove(0) throw.
            isEncryption = encryptList.get(0);
            encryptList.remove(0);
            scale = scaleList.remove(0);
        }
        // The encrypted-amount text element shows a fixed mask instead of a number.
        if (e.getKey().equals("txtencryptamount") && isEncryption) {
            setValue(e, "**.**");
        }
        // On an encrypted bill both the amount and the currency sign print blank; on a plain bill
        // only the amount is rewritten.
        if (e.getKey().equals("txtamount1") || e.getKey().equals("txtcurrencysign")) {
            if (isEncryption) {
                setValue(e, "");
            } else {
                if(e.getKey().equals("txtamount1")){
                    String fieldKey = "e_encryptamount";
                    String value = e.getDataHelper().getValue("entry", fieldKey).toString();
                    String amount = AgentPayBillHelper.decodeAmount(value).toString();
                    // RoundingMode.DOWN truncates toward zero, e.g. 12.345 at scale 2 prints 12.34
                    // and -12.345 prints -12.34.
                    BigDecimal scaledAmount = new BigDecimal(amount).setScale(scale, RoundingMode.DOWN);
                    setValue(e, scaledAmount.toString());
                }
            }
        }
        if(e.getKey().equals("txtpayeeacctbank")){
            String fieldKey = "payeeacctbank";
            // A missing bank account becomes "" before masking; on an unencrypted bill the element
            // keeps its default output.
            String value = Optional.ofNullable(e.getDataHelper().getValue("entry", fieldKey)).orElse("").toString();
            if(isEncryption){
                setValue(e, AccountBankHelper.getBankNumberEncryptDisplay(value));
            }
        }
    }

    /**
     * Replaces whatever value the print engine has already put into the element.
     */
    private void setValue(OutputElementArgs e, String value) {
        IPrintScriptable output = e.getOutput();
        output.setValue(value);
    }
}
