/*
 * Base form plugin for the refund release pickers. It wires the "searchap" search box and the
 * "btnok" button to this plugin. It offers addRows, which replaces every row of the "entryentity"
 * grid with ReceiptRefund data, and a typed reader for the form's custom show parameters. search
 * does nothing here, so any searching comes from a subclass override. The two public sets list the
 * field paths for pay bills and for agent bills; agent bill entry fields are addressed with the
 * "entry." prefix.
 */
package kd.fi.cas.formplugin.refund;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.pojo.ReceiptRefund;

/**
 * 退款释放单据基础类 
 *
 */
public class RefundCommonFormPlugin extends AbstractFormPlugin implements SearchEnterListener {
	
    /**
     * Column keys for the grid rows in addRows; the position of each key must match the position
     * of its value in the rowData array built there, or values land in the wrong columns.
     */
    private static final String[] LIST_FIELDS = new String[]{ "id", "targetbilltype","billno", "payeracctbank", "currency", "actpayamt","payee", "payeebanknum","description","usage","sourcebilltype","billtype","entryid"};//单据信息
	/**
	 * 付款单涉及字段
	 */
	public static final Set<String> PAY_BILL_FIELDS = new HashSet<String>(){{
		add("id");
		add("billno");
		add("payeracctbank.bankaccountnumber");//收款账户
		add("currency.id");//退款币别
		add("actpayamt");//退款金额
		add("description");  //摘要
        add("usage"); //用途
        add("payeename");
        add("payeebanknum");//收款人账号
        add("sourcebilltype");//来源单据类型
        add("dpcurrency.id");//定金结算币种
        add("dpamt");//定金金额
			
	}};
	/**
	 * 代发单涉及字段
	 */
	public static final Set<String> AGENT_BILL_FIELDS = new HashSet<String>(){{
		
		add("id");
		add("billno");
		add("payeracctbank.bankaccountnumber");//收款账户
		add("currency.id");//退款币别
		add("description");  //摘要
		add("isencryption");//是否加密
		add("sourcebilltype");//来源单据类型
		//代发单分录信息
		add("entry.id");
		add("entry.e_remark");
		add("entry.payeename");
		add("entry.payeeacctbank");
		add("entry.e_encryptamount");
		add("entry.e_amount");
	}};
	
	@Override
    public void registerListener(EventObject e) {
    	super.registerListener(e);
    	Search search = getControl("searchap");
        search.addEnterListener(this);
    	this.addClickListeners(new String[] { "btnok" });
    	
    	
    }
    @Override
	public void search(SearchEnterEvent searchEnterEvent) {	
		
	}
    
	/**
	 * 填充动态表单
	 * @param dataList
	 */
	public void addRows(List<ReceiptRefund> dataList) {
		
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Existing rows are cleared first, so each search replaces the grid contents instead of
        // appending to them.
        model.deleteEntryData("entryentity");
        //批量创建新的行 提升效率
        model.beginInit();
        // Values are added row by row as arrays ordered like LIST_FIELDS; the rows are created in
        // one batch afterwards.
        TableValueSetter vs = new TableValueSetter(LIST_FIELDS);
        for (ReceiptRefund receiptRefund : dataList) {
        	
        	// Thirteen values in LIST_FIELDS order: for example, getPaymentAmt fills the sixth
        	// column, "actpayamt", and getEntryid fills the last, "entryid".
        	Object[] rowData = {receiptRefund.getId(),receiptRefund.getTargetBillType(),receiptRefund.getBillNo(),receiptRefund.getPayerAccountBank(),receiptRefund.getCurrency(),receiptRefund.getPaymentAmt(),receiptRefund.getPayee(),receiptRefund.getPayeeBankNum(),receiptRefund.getDescription(),receiptRefund.getUsage(),receiptRefund.getSourceBillType(),receiptRefund.getBillType(),receiptRefund.getEntryid()};
			vs.addRow(rowData);
		
        }

        // The rows are created while the model is in init mode; endInit closes that mode, and
        // updateView then pushes the rebuilt grid to the client, since the client would not show
        // the new rows otherwise.
        model.batchCreateNewEntryRow("entryentity",vs); 
        model.endInit();
        this.getView().updateView("entryentity"); 
    
		
	}
	
	/**
	 * Unchecked cast: T comes from the caller's target type, so a mismatch fails with
	 * ClassCastException at the caller's assignment, not here.
	 */
	public <T> T getCustomParam(String paramKey) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        return (T)showParameter.getCustomParam(paramKey);
    }
	
	
    

}
