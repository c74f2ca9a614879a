/*
 * Picker form opened from a receipt bill ("cas_recbill", whose id comes in the custom parameter
 * "revBillId"). It lists the paid-out bills that a refund or renote ("operateKey") can be released
 * against. On creation it sets the title from "releBillType" and loads rows pre-filtered by the
 * receipt's payer bank account number, which also appears in the search box. Searching reloads the
 * rows with the typed text and the chosen fields. getPageData picks one of three loaders; each
 * builds QFilters with buildSearchFilter and queries through RefundHelper, and the results become
 * ReceiptRefund rows shown by addRows. Confirming returns the selected ids to the parent.
 */
package kd.fi.cas.formplugin.refund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.pojo.ReceiptRefund;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 退款释放单据 
 *
 */
public class RefundReleBillPlugin extends RefundCommonFormPlugin  {

	private static final Log logger = LogFactory.getLog(RefundReleBillPlugin.class);
	
	
	/**
	 * 打开付款处理页面后，建立监听
	 */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    	Search search = getControl("searchap");
        search.addEnterListener(this);
        this.addClickListeners(new String[] { "btnok" });
    }

    /**
     * The load uses null search text so that getPageData uses the receipt's payer account number
     * as the default, searched only on "payeebanknum".
     */
    @Override
	public void afterCreateNewData(EventObject e) {
    	//动态设置标题
    	setDynamicBillTitle();

	    //初始化列表
	    getPageData(null,Collections.singleton("payeebanknum"));
    }

    @Override
	public void search(SearchEnterEvent evt) {	
    	String searchText= evt.getText();
    
        List<Map<String, Object>> searchFields = evt.getSearchFields();
        // Gathers the field names of every selected search field. When none are selected the set
        // stays empty, and buildSearchFilter then adds no text filter.
        Set<String> searchKeys = new HashSet<>(3);
        if(CollectionUtils.isNotEmpty(searchFields)){
            for(Map<String, Object> searchField : searchFields){
                // Assumes each search field map keeps its names as a List<String> under
                // "fieldName".
                List<String> fieldNames = (List<String>) searchField.get("fieldName");
                searchKeys.addAll(fieldNames);
            }
        }
        getPageData(searchText,searchKeys);
    }
    
    @Override
	public void click(EventObject evt) {
    
       Control control=(Control) evt.getSource();
       if("btnok".equals(control.getKey())) {
    	   //获取选中行
    	   EntryGrid entryGrid  =getControl("entryentity");
    	   int[] selectRows = entryGrid.getSelectRows();
    	   // With nothing selected, a tip is shown and the dialog stays open.
    	   if(ArrayUtils.isEmpty(selectRows)){
    		   String msg = ResManager.loadKDString("请选择要操作的数据行", "RefundReleBillPlugin_2", "fi-cas-formplugin", new Object[0]);
    		   IFormView view = this.getView();
    		   view.showTipNotification(msg);
              return;
           }
    	   FormShowParameter showParameter = this.getView().getFormShowParameter();
    	   String releBillType = (String)showParameter.getCustomParam("releBillType");
    	   // Only agent pay bill rows carry an entry id; rows of any other bill type return a null
    	   // entryid.
    	   Function<DynamicObject,Long> entryIdFun =  "cas_agentpaybill".equals(releBillType)?entry->entry.getLong("entryid"):(entry->null);
    	   DynamicObjectCollection entryList = getModel().getEntryEntity("entryentity");
    	   List<ReceiptRefund> refundList = new ArrayList<>(selectRows.length);
    	   for (int rowIdx : selectRows) {
			  // Selected indices map directly to positions in the entry collection, which keeps
			  // the order in which addRows created the rows.
			  DynamicObject entry = entryList.get(rowIdx);
    		   ReceiptRefund refundInfo = new ReceiptRefund();
    		   refundInfo.setId(entry.getLong("id"));
    		   refundInfo.setBillType(releBillType);
    		   refundInfo.setEntryid(entryIdFun.apply(entry));
    		   refundList.add(refundInfo);
		   }
    	   //返回数据给父页面
    	   IFormView view = this.getView();
           // The parent receives one ReceiptRefund per selected row, with only id, billType and
           // entryid set.
           view.returnDataToParent(refundList);
           view.close();
       }
    }
    

    private void setDynamicBillTitle() {
    	
    	Label labelTitle =getControl("labeltitle");
       
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String releBillType = (String)showParameter.getCustomParam("releBillType"); 
        String titleName ;  
       
            // Any releBillType other than the two listed, including "ifm_transhandlebill" or null,
            // gets the general title.
            if("cas_paybill".equals(releBillType)) {
            	
            	titleName = ResManager.loadKDString("付款处理", "CasWorkFlowService_1", "fi-cas-formplugin", new Object[0]);
                               
            }else if("cas_agentpaybill".equals(releBillType)) {
            	titleName = ResManager.loadKDString("代发处理", "CasWorkFlowService_2", "fi-cas-formplugin", new Object[0]);
            }else {
            	titleName = ResManager.loadKDString("付款交易处理", "RefundReleBillPlugin_1", "fi-cas-formplugin", new Object[0]);
            }       
         labelTitle.setText(titleName);		
	}
    /**
     * 搜索数据
     *
     * @param searchText
     * @param searchKeys
     */
    private void getPageData (String searchText, Set<String> searchKeys) {
    	
       FormShowParameter showParameter = this.getView().getFormShowParameter();
       Object revBillId = showParameter.getCustomParam("revBillId"); 
       // Without a receipt id nothing is queried and the grid keeps whatever rows it already has.
       if(revBillId==null) return;
       DynamicObject revbill = BusinessDataServiceHelper.loadSingle(revBillId, "cas_recbill");
       // Only the initial load passes null. A user search with blank text stays blank and gets no
       // default. The default account number is also written into the client's search box under
       // "payeebanknum", so the user sees the filter in use.
       if (searchText == null) {
    	   searchText = revbill.getString("payeracctbanknum");
           IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
           Map<String,String> map = new HashMap<>();
           map.put("payeebanknum",searchText);
           clientViewProxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{map});
       }
       
       String releBillType = (String)showParameter.getCustomParam("releBillType");
       //如果是外部传的付款单
       List<ReceiptRefund> dataList;
       // Any value other than the two named types, including null, is handled as an agent pay
       // bill.
       if("cas_paybill".equals(releBillType)) {
    	   dataList=loadPayBills(searchText,searchKeys);
       } else if("ifm_transhandlebill".equals(releBillType)){
    	   dataList = loadTransHandleBills(revbill,searchText, searchKeys);
       } else{//否则就是代发单
    	   dataList=loadAgentBills(searchText,searchKeys);
       }
       // 展示数据
       this.addRows(dataList);
       
    }
    
    /**
     * 查询付款单付出数据
     * @param   searchText 查询文本
     * @param   searchKeys 查询字段
     * @return  List<ReceiptRefund>
     */
	public List<ReceiptRefund> loadPayBills(String searchText,Set<String> searchKeys) {
		    
	    //页面传过来的参数
	    FormShowParameter showParameter = this.getView().getFormShowParameter();
	    Long revBillId = (Long)showParameter.getCustomParam("revBillId"); 
	    String operateKey = (String)showParameter.getCustomParam("operateKey"); 

	    // Pay bills are searched on their own payee name and payee bank number fields.
	    List<QFilter> lstFilters = buildSearchFilter(searchText, searchKeys, "payeename", "payeebanknum");
        DynamicObject[] payBills;

	    //剩余可退款金额不为零
		lstFilters.add(new QFilter("totalremainrefundamt", "!=",BigDecimal.ZERO));
		lstFilters.add(new QFilter("entrustorg", "=",0).or("entrustorg", "is null", null));
		lstFilters.add(new QFilter("settletype.settlementtype", "!=",SettleMentTypeEnum.CREDITOPEN.getValue()));//授信部分，不能做退款释放
		// A refund accepts status PAY or REFUND and excludes two bill types. Any other operation
		// (renote) accepts status PAY or RENOTE, with no bill type exclusion, and uses the renote
		// query.
		if("refund".equals(operateKey)) {//退款操作
			lstFilters.add(new QFilter("billstatus","in", new String[] {BillStatusEnum.PAY.getValue(),BillStatusEnum.REFUND.getValue()}));
			lstFilters.add(new QFilter("billtype","not in", Arrays.asList(BillTypeConstants.PAYBILL_SYN, BillTypeConstants.PAYBILL_SPAN)));
            payBills = RefundHelper.loadPaymentBillsRefund(revBillId, lstFilters);
		}else {//改签操作
			lstFilters.add(new QFilter("billstatus","in", new String[] {BillStatusEnum.PAY.getValue(),BillStatusEnum.RENOTE.getValue()}));
            payBills = RefundHelper.loadPaymentBillsRenote(revBillId, lstFilters);
		}

		// Each pay bill becomes one row tagged "cas_paybill".
		return Stream.of(payBills).map(b -> new ReceiptRefund(b, "cas_paybill")).collect(Collectors.toList());
	}
	
	   /**
     * 查询付款交易付出数据
     *
     * @param recbill      关联的收款单
     * @param searchText   查询文本
     * @param searchKeys   查询字段
     */
    private List<ReceiptRefund> loadTransHandleBills(DynamicObject recbill,String searchText, Set<String> searchKeys) {
    	//拼接过滤条件
    	List<QFilter> filters = buildSearchFilter(searchText,searchKeys,"payeename","payeebanknum");
    	//退款时按收款人过滤，否则按代发账户过滤
    	FormShowParameter showParameter = this.getView().getFormShowParameter();
        String operateKey = (String)showParameter.getCustomParam("operateKey");
        if("refund".equals(operateKey)){
            filters.add(new QFilter("payee","=", recbill.get("payer")));
        }else{
            filters.add(new QFilter("agentpayeraccount.id","=", recbill.getLong("accountbank.id")));
        }
    	
    	DynamicObjectCollection billList = RefundHelper.loadIfmTransHandleBills(recbill, filters);
        
    	
    	// Each returned object becomes one row tagged "ifm_transhandlebill".
    	return billList.stream().map(b->new ReceiptRefund(b, "ifm_transhandlebill")).collect(Collectors.toList());
    	

	
	} 
    
    
	
	/**
	 * 查询代发单付出数据
	 * @param searchText 查询文本
	 * @param searchKeys 查询字段
	 * @return List<ReceiptRefund>
	 */
	private List<ReceiptRefund> loadAgentBills(String searchText, Set<String> searchKeys) {

		//页面传过来的参数
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Long revBillId = (Long)showParameter.getCustomParam("revBillId");
        String operateKey = (String)showParameter.getCustomParam("operateKey");

		// The search runs against entry fields, so a bill matches when any of its entries matches.
		// The entries are checked one by one again below.
		List<QFilter> qFilters = buildSearchFilter(searchText,searchKeys,"entry.payeename","entry.payeeacctbank");
		qFilters.add(new QFilter("delegorg", "=", 0).or("delegorg", "is null", null));
        // The per-entry text check applies only when exactly one search field is chosen. With both
        // payee and bank number chosen, every qualifying entry of a matching bill is listed.
        boolean searchPayee = searchKeys.size() == 1 && searchKeys.contains("payee");
        boolean searchBankNum = searchKeys.size() == 1 && searchKeys.contains("payeebanknum");
		DynamicObject[] agentBills;
		if("refund".equals(operateKey)){
            agentBills = RefundHelper.loadAgentPayBillsRefund(revBillId, qFilters);
        }else{
		    agentBills = RefundHelper.loadAgentPayBillsRenote(revBillId, qFilters);
        }

		List<ReceiptRefund> dataList = new ArrayList<>(agentBills.length);
		for (DynamicObject bill : agentBills) {

            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entryList) {
                // Skips entries that have nothing left to refund or were not paid successfully.
                if(entry.getBigDecimal("e_remainrefundamt").compareTo(BigDecimal.ZERO) == 0 || !entry.getBoolean("e_issuccess")) continue;
                //如果有过滤关键字，再默认将收款人姓名与收款人银行账户过滤一遍
                boolean containsPayeeName = StringUtils.contains(entry.getString("payeename"),searchText);
                boolean containsAcct = StringUtils.contains(entry.getString("payeeacctbank"),searchText);
                // && binds before ||. For example, with keys {"payeebanknum"} and text "6222", an
                // entry whose account lacks "6222" is skipped whatever its payee name.
                if(searchPayee && !containsPayeeName || searchBankNum && !containsAcct)continue;

                // One row per qualifying entry, so a single agent bill can yield several rows.
                dataList.add(new ReceiptRefund(bill,entry));
            }
		}
		
		return dataList;

	}

    /**
     * Builds one OR filter from the chosen keys: "payee" adds a full-text like on the name field,
     * "payeebanknum" adds one on the account field, and "billno" adds an exact match. Other keys
     * are ignored. For example, keys {"payee", "billno"} with text "X" give name ftlike X OR
     * billno = X. The returned list is mutable because callers append their own filters to it. It
     * is empty when none of the three keys is present.
     */
    private static List<QFilter> buildSearchFilter(String searchText, Set<String> searchKeys,String payeeNameKey,String payeeBankNumKey) {
        List<QFilter> lstFilters = new ArrayList<>(2);
        if(searchKeys.isEmpty() && StringUtils.isEmpty(searchText)){
            return lstFilters;
        }
        QFilter searchFilter = null;
        if(searchKeys.contains("payee")){
            searchFilter = new QFilter(payeeNameKey,"ftlike", searchText);
        }
        if(searchKeys.contains("payeebanknum")){
            QFilter payeeBankNumFilter = new QFilter(payeeBankNumKey,"ftlike", searchText);
            searchFilter = searchFilter == null ? payeeBankNumFilter : searchFilter.or(payeeBankNumFilter);
        }
        if(searchKeys.contains("billno")){
            QFilter billNoFilter = new QFilter("billno","=", searchText);
            searchFilter = searchFilter == null ? billNoFilter : searchFilter.or(billNoFilter);
        }
        if(searchFilter != null){
            lstFilters.add(searchFilter);
        }
        return lstFilters;
    }
	

}
