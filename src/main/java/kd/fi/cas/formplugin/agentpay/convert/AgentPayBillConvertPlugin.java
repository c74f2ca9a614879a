/*
 * Finishes each agent-pay bill built by a conversion. It copies the payee type, fills payee bank
 * and address details, and completes the payer bank and open org. It then sets currencies,
 * exchange rates, the payment channel and the locked-currency data, totals the amounts and
 * encrypts them. afterConvert fixes the order. exchangerate must be settled before setDiffPayInfo,
 * which copies it when there is no locked currency. calculateAmt needs exchangerate, agreedrate
 * and dpexchangerate. setEncodeAmount runs last because it encrypts the e_localamt values that
 * calculateAmt writes. Every step from base currency onward runs only when the bill has an org.
 */
package kd.fi.cas.formplugin.agentpay.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * @Description 代付单的单据转换时的一些汇率、计算金额的逻辑
 */
public class AgentPayBillConvertPlugin extends AbstractConvertPlugIn{
	
	/**
	 * Only used to record a failed default rate table lookup in setDefaultExratetable.
	 */
	private static Log logger = LogFactory.getLog(AgentPayBillConvertPlugin.class);

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
        
        String targetEntityNumber = this.getTgtMainType().getName(); // 拿到目标单实体编码
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber); // 根据目标单实体编码拿到需要补充字段的数据实体
        
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
        	// payeetypelist is copied from payeetype before supplePayeeInfo, because getPayeeType
        	// reads payeetypelist.
        	DynamicObject targetBill = billDataEntity.getDataEntity();
        	
        	// 代付类型拷贝
        	targetBill.set("payeetypelist", targetBill.get("payeetype"));
        	
        	// 初始化收款方信息
        	supplePayeeInfo(targetBill);
        	
        	// 根据付款账户带出付款银行和开户组织
        	DynamicObject payerAcctBank = targetBill.getDynamicObject("payeracctbank");
        	// The payer account is reloaded in full from cache. Bank and open org are written only
        	// if still blank, so values the conversion mapped are kept. The reloaded object is
        	// also what setPaymentChannelValue later inspects.
        	if(payerAcctBank != null) {
        		payerAcctBank = BusinessDataServiceHelper.loadSingleFromCache(payerAcctBank.getPkValue(),
        				"bd_accountbanks");
        		
        		if(CasHelper.isNotEmpty(payerAcctBank)) {
            		setValueIfAbsent(targetBill,"payerbank",payerAcctBank.getDynamicObject("bank"));
            		setValueIfAbsent(targetBill,"openorg",payerAcctBank.getDynamicObject("openorg"));
            	}
        	}
        	
        	// 根据组织带出本位币
        	DynamicObject org = targetBill.getDynamicObject("org");
			// A bill without an org gets only the payee info and payer bank steps above; rates,
			// amounts and encryption are skipped.
			if (org != null) {
				long orgId = org.getLong("id");
				DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
				if (baseCurrency != null) {
					targetBill.set("basecurrency", baseCurrency);
				}
				
				// 加载完整的币种信息
				DynamicObject currency = targetBill.getDynamicObject("currency");
				if (currency != null) {
					currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(),
							"bd_currency");
					if(CasHelper.isNotEmpty(currency)) {
						targetBill.set("currency", currency);
					}
				}
				// 锁汇币种
				DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
				if (dpCurrency != null) {
					dpCurrency = BusinessDataServiceHelper.loadSingleFromCache(dpCurrency.getPkValue(),
							"bd_currency");
					if(CasHelper.isNotEmpty(dpCurrency)) {
						targetBill.set("dpcurrency", dpCurrency);
					}
				}
				
				//付款国家
				setPayCountryValue(targetBill);
				
				//汇率表为空时，使用默认的
				if(CasHelper.isEmpty(targetBill.getDynamicObject("exratetable"))){
					// When the lookup fails the table is set to null, and later rate lookups,
					// which need a table, leave the rates at 1.
					setDefaultExratetable(targetBill, orgId);
				}
				//汇率日期
				setValueIfAbsent(targetBill, "exratedate", DateUtils.getCurrentDate());
				// 汇率
				BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
				// A rate that is empty or exactly 1 is treated as not set and recomputed. For
				// example, a converted rate of 1 with a currency that differs from the base
				// currency is replaced by the table rate for exratedate. If there is no table it
				// stays 1, and matching currencies always give 1.
				if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
					exchangeRate = BigDecimal.ONE;
					if (currency != null && baseCurrency != null) {
						long srcCurrencyId = currency.getLong("id");
						long destCurrencyId = baseCurrency.getLong("id");
						boolean isCurrencyDifferent = (srcCurrencyId != destCurrencyId);
						if (isCurrencyDifferent) {
							// 原币不等于本币
							Date exrateDate = targetBill.getDate("exratedate");
							DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
							if(CasHelper.isNotEmpty(exrateTable)){
								exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate,exrateTable.getLong("id"));
							}
						}
					}
					targetBill.set("exchangerate", exchangeRate);
				}
				
				//付款渠道
				if(CasHelper.isEmpty(targetBill.getString("paymentchannel"))) {
					// The channel is derived only when the converted bill left it blank.
					setPaymentChannelValue(targetBill, payerAcctBank);
				}
				
				// 对汇信息
				setDiffPayInfo(targetBill,orgId);
				
				//汇总金额
				calculateAmt(targetBill);
				
				//金额加密
				setEncodeAmount(targetBill);
			}  
        }
	}

	
	/**
	 * 设置付款渠道
	 * @param targetBill
	 * @param payerAcctBank
	 */
	private void setPaymentChannelValue(DynamicObject targetBill, DynamicObject payerAcctBank) {
		// Channel rule: with a payer account and a settlement type that is absent or equal to the
		// COLLECT value, isopenbank gives ONLINEBANK, else issetbankinterface gives BEI, else
		// COUNTER; any other case gives COUNTER.
		String defChannel = "";
		DynamicObject settletype = targetBill.getDynamicObject("settletype");
		if (settletype != null) {
			settletype = BusinessDataServiceHelper.loadSingleFromCache(settletype.getPkValue(),
					"bd_settlementtype", "settlementtype");
		}
		
		if (payerAcctBank != null && (settletype == null ||
				SettleMentTypeEnum.COLLECT.getValue().equals(settletype.getString("settlementtype")))) {
        	if(payerAcctBank.getBoolean("isopenbank")) {
        		//如果是网银账号设置为网银付款
        		defChannel = PaymentChannelEnum.ONLINEBANK.getValue();
        	} else if(payerAcctBank.getBoolean("issetbankinterface")) {
        		//如果是银企账号设置为银企直连
        		defChannel = PaymentChannelEnum.BEI.getValue();
        	} else {
        		//其它设置为柜台
        		defChannel = PaymentChannelEnum.COUNTER.getValue();
        	}
        } else {
        	//其它设置为柜台
        	defChannel = PaymentChannelEnum.COUNTER.getValue();
        }
		targetBill.set("paymentchannel", defChannel);
	}

	/**
	 * 设置默认的汇率表
	 * @param targetBill
	 * @param orgId
	 */
	private void setDefaultExratetable(DynamicObject targetBill, Long orgId) {
		// 获取汇率表
		DynamicObject exchangeRateTable = null;
		try {
			// Any exception is logged and swallowed, so conversion continues with a null rate
			// table.
			exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
		} catch (Exception e) {
			logger.error(e);
		}
		
		targetBill.set("exratetable", exchangeRateTable);
	}


	/**
	 * <p>Title: setDiffPayInfo</p>
	 * <p>Description: 设置对汇信息</p>
	 * @param targetBill 数据实体
	 * @param orgId 财务组织
	*/ 
	private void setDiffPayInfo(DynamicObject targetBill, Long orgId) {
		// isdiffcur is read as Boolean and unboxed in the condition below, so a null value would
		// throw there.
		Boolean isDiffCur = targetBill.getBoolean("isdiffcur");
		DynamicObject dpCurrency = targetBill.getDynamicObject("dpcurrency");
		
		// With the flag and a locked currency, dpexchangerate converts locked currency to base
		// currency and agreedrate converts bill currency to locked currency. Otherwise the locked
		// currency and its rate mirror the bill currency and exchangerate, and agreedrate is 1.
		if (isDiffCur && CasHelper.isNotEmpty(dpCurrency)) {
			BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
			// Same rule as exchangerate: empty or exactly 1 means recompute from the table, and it
			// falls back to 1 when currencies match or no table is set.
			if (CasHelper.isEmpty(dpExchangeRate) || dpExchangeRate.compareTo(BigDecimal.ONE) == 0) {
				dpExchangeRate = BigDecimal.ONE;
				DynamicObject baseCurrency = targetBill.getDynamicObject("basecurrency");
				if (CasHelper.isNotEmpty(baseCurrency)) {
					long srcCurrencyId = dpCurrency.getLong("id");
					long destCurrencyId = baseCurrency.getLong("id");
					boolean isCurrencyDifferent = (srcCurrencyId != destCurrencyId);
					if (isCurrencyDifferent) {
						// 锁汇币种不等于本位币
						Date exrateDate = targetBill.getDate("exratedate");
						DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
						
						if(CasHelper.isNotEmpty(exrateTable)){
							dpExchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate,exrateTable.getLong("id"));
						}
					}
				}
				targetBill.set("dpexchangerate", dpExchangeRate);
			}
			
			BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
			// agreedrate is recomputed under the same empty-or-1 rule, from the bill currency to
			// the locked currency.
			if (CasHelper.isEmpty(agreedRate) || agreedRate.compareTo(BigDecimal.ONE) == 0) {
				agreedRate = BigDecimal.ONE;
				DynamicObject currency = targetBill.getDynamicObject("currency");
				if (CasHelper.isNotEmpty(currency)) {
					long srcCurrencyId = currency.getLong("id");
					long destCurrencyId = dpCurrency.getLong("id");
					boolean isCurrencyDifferent = (srcCurrencyId != destCurrencyId);
					if (isCurrencyDifferent) {
						// 原币不等于锁汇币种
						Date exrateDate = targetBill.getDate("exratedate");
						DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
						if(CasHelper.isNotEmpty(exrateTable)){
							agreedRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate,exrateTable.getLong("id"));
						}
					}
				}
				targetBill.set("agreedrate", agreedRate);
			}
		} else {
			//不对汇，使用币种、原币汇率
			targetBill.set("dpcurrency", targetBill.get("currency"));
			targetBill.set("dpexchangerate", targetBill.get("exchangerate"));
			targetBill.set("agreedrate", BigDecimal.ONE);
		}
	}

	/**
	 * <p>Title: calculateAmt</p>
	 * <p>Description: 计算汇总金额和本位币金额</p>
	 * @param targetBill 数据实体
	*/ 
	private void calculateAmt(DynamicObject targetBill) {
		DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
		BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
		DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
		// With no entry rows, payamount, localamt and all locked-currency amounts keep their
		// converted values.
		if(entry != null && entry.size() > 0) {
			BigDecimal sumAmt = BigDecimal.ZERO;
			BigDecimal sumLocalAmt = BigDecimal.ZERO;
			
			for (DynamicObject rowInfo : entry) {
				// Rows with a null e_amount add nothing to the totals and keep their existing
				// e_localamt.
				if (rowInfo.get("e_amount") != null) {
					 // 计算金额
					BigDecimal amount = rowInfo.getBigDecimal("e_amount");
					sumAmt = sumAmt.add(amount);
					// 计算本位币金额
					BigDecimal localamt = BigDecimal.ZERO;
					// Each row is rounded half-up to the base currency precision before summing,
					// so localamt equals the sum of rounded rows. For example, 100.005 × 6.5 =
					// 650.0325 becomes 650.03 at precision 2.
					if(basecurrency != null){
						//本位币精度
						localamt  = amount.multiply(exchangeRate).setScale(basecurrency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);
					}else {
						localamt  = amount.multiply(exchangeRate);
					}
					 
					rowInfo.set("e_localamt", localamt);
					sumLocalAmt = sumLocalAmt.add(localamt);
				}			
			}
			
			targetBill.set("payamount", sumAmt);
			targetBill.set("localamt", sumLocalAmt);
			
			// Locked-currency amounts are derived from the totals just stored, so this call must
			// follow them.
			calculateDpAmt(targetBill);
		}
	}

	/**
	 * <p>Title: calculateDpAmt</p>
	 * <p>Description: 计算对汇金额、对汇本位币金额、本位币汇兑损益</p>
	 * @param targetBill 数据实体
	*/ 
	private void calculateDpAmt(DynamicObject targetBill) {
		DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
		DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
		DynamicObject currency = targetBill.getDynamicObject("currency");
		BigDecimal payamount = targetBill.getBigDecimal("payamount");
		if(currency != null){
			// Rounding applies only to this local copy; the stored payamount keeps its unrounded
			// sum.
			payamount = payamount.setScale(currency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
		}
		BigDecimal localAmt = targetBill.getBigDecimal("localamt");
		BigDecimal agreedRate = targetBill.getBigDecimal("agreedrate");
		// A zero agreed rate leaves dpamt, dplocalamt, lossamt and the row amounts untouched.
		if(agreedRate.compareTo(new BigDecimal(0)) ==0){
			return;
		}
		BigDecimal dpAmt = BigDecimal.ZERO;
		if(dpcurrency != null){
			//锁汇币种精度
			dpAmt = payamount.multiply(agreedRate).setScale(dpcurrency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
		}else{
			dpAmt = payamount.multiply(agreedRate);
		}
		
		BigDecimal dpExchangeRate = targetBill.getBigDecimal("dpexchangerate");
		BigDecimal dpLocalAmt = BigDecimal.ZERO;
		if( basecurrency != null){
			//本位币精度
			dpLocalAmt=dpAmt.multiply(dpExchangeRate).setScale(basecurrency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);  
		}else{
			dpLocalAmt=dpAmt.multiply(dpExchangeRate);
		}
		
		
		targetBill.set("dpamt", dpAmt);
		targetBill.set("dplocalamt", dpLocalAmt);
		// lossamt is the base-currency gap between the two conversions. For example, payamount 100
		// at exchangerate 6.5 gives localamt 650.00. At agreedrate 0.9 it gives dpamt 90.00, and
		// with dpexchangerate 7.2 that makes dplocalamt 648.00, so lossamt is 2.00.
		targetBill.set("lossamt", localAmt.subtract(dpLocalAmt));
		
		calculateEntryDpAmt(targetBill);
	}
	
	/**
	 * <p>Title: calculateEntryDpAmt</p>
	 * <p>Description: 计算付款分录的对汇金额、对汇本位币金额</p>
	 * @param targetBill 数据实体
	*/ 
	private void calculateEntryDpAmt(DynamicObject targetBill) {
		Boolean isDiffCur= targetBill.getBoolean("isdiffcur");
		// Row-level locked-currency amounts are only spread when the bill uses a locked currency;
		// otherwise rows keep their current e_dpamt and e_dplocalamt.
		if (!isDiffCur) { // 不对汇不做处理
			return;
		}
		DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
		if(entry != null && entry.size() > 0) {
			// 选出需要处理的行
			List<Integer> rowIndexs = new ArrayList<>();
			for (DynamicObject row : entry) {
				// The row position is taken as seq minus 1, which assumes seq numbers start at 1
				// and follow collection order.
				int rowIdx = row.getInt("seq") - 1;
				// 判断是否需要重算
				BigDecimal amount = row.getBigDecimal("e_amount");
				// Only rows with a positive amount share the header totals; zero, negative or null
				// rows are left as they are.
				if (amount != null && amount.compareTo(new BigDecimal(0)) > 0) {
					rowIndexs.add(rowIdx);
				}
			}
			
			int size = rowIndexs.size();
			if (size <= 0) { // 无需要处理行
				return;
			}
			
			// 需要分摊的金额
			BigDecimal dpamt = targetBill.getBigDecimal("dpamt");
			BigDecimal dplocalamt = targetBill.getBigDecimal("dplocalamt");
			BigDecimal dpexchangerate = targetBill.getBigDecimal("dpexchangerate");
			BigDecimal agreedrate = targetBill.getBigDecimal("agreedrate");
			DynamicObject dpcurrency = targetBill.getDynamicObject("dpcurrency");
			DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
			
			// 记录已经分摊的金额
			BigDecimal sumDpamt = BigDecimal.ZERO;
			BigDecimal sumDpLocalamt = BigDecimal.ZERO;
			
			// 重新分摊 
			for (int i = 0; i < size; i++) {
				// Every selected row except the last is computed and rounded on its own. The last
				// row gets the header total minus the sum of the others, so the rows always add up
				// to the header. For example, three rows of 10.005 at rate 1 and precision 2 each
				// round to 10.01, while the header 30.015 rounds to 30.02, so the last row gets
				// 10.00.
				int rowIdx = rowIndexs.get(i);
				DynamicObject row = entry.get(rowIdx);
				
				// 计算对汇金额
				BigDecimal edpamt = BigDecimal.ZERO;
				BigDecimal edplocalamt = BigDecimal.ZERO;
					
				// 最后1行使用固定金额，其他使用计算
				if (i == size - 1) {
					// 最后1行
					edpamt = dpamt.subtract(sumDpamt);
					edplocalamt = dplocalamt.subtract(sumDpLocalamt);
				} else {
					//对汇金额
					BigDecimal eamount = row.getBigDecimal("e_amount");
					if(dpcurrency != null) {
						edpamt = eamount.multiply(agreedrate).setScale(dpcurrency.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP);
					} else {
						edpamt = eamount.multiply(agreedrate);
					}
					sumDpamt = sumDpamt.add(edpamt);
					
					//对汇本位币金额
					if(basecurrency != null){
						//本位币精度
						edplocalamt  = edpamt.multiply(dpexchangerate).setScale(basecurrency.getInt("amtprecision"),BigDecimal.ROUND_HALF_UP);
					}else {
						edplocalamt  = edpamt.multiply(dpexchangerate);
					}
					sumDpLocalamt = sumDpLocalamt.add(edplocalamt);
				}
				// 设置金额
				row.set("e_dpamt", edpamt);
				row.set("e_dplocalamt", edplocalamt);
			}
		}
	}

	/**
	 * 方法描述：设置付款国家
	 * @param targetBill
	 */
	private void setPayCountryValue(DynamicObject targetBill) {
		DynamicObject payerBank = targetBill.getDynamicObject("payerbank");
		if(payerBank != null){	
			// Payment country is filled only when blank. The country is read from the
			// bd_finorginfo record that has the payer bank's id.
			if(CasHelper.isEmpty(targetBill.getDynamicObject("paycountry"))){
				payerBank  = BusinessDataServiceHelper.loadSingleFromCache(payerBank.getPkValue(), "bd_finorginfo", "id,country");
				if(CasHelper.isNotEmpty(payerBank)){
					targetBill.set("paycountry", payerBank.getDynamicObject("country"));
				}
			}
			
		}
	}

	/**
	 * 方法描述：收款方信息补充
	 */
	private void supplePayeeInfo(DynamicObject targetBill) {
		DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
		if(entry != null && entry.size() > 0) {
			
			for (DynamicObject rowInfo : entry) {
				
				//收款银行
				DynamicObject payeebank = rowInfo.getDynamicObject("payeebank");
				// The payee bank is reloaded from bd_bebank, and its number, country, region,
				// codes and English address fill only the row fields that are still blank.
				if (CasHelper.isNotEmpty(payeebank)) {
					DynamicObject bebank = BusinessDataServiceHelper
							.loadSingleFromCache(payeebank.getPkValue(), "bd_bebank");
					if (CasHelper.isNotEmpty(bebank)) {
						setValueIfAbsent(rowInfo, "payeebanknumber", bebank.getString("union_number"));
						setValueIfAbsent(rowInfo, "reccountry", 
								bebank.getDynamicObject("country") == null ? null : bebank.getDynamicObject("country").getPkValue());
						setValueIfAbsent(rowInfo, "recprovince", bebank.getString("provincetxt"));
						setValueIfAbsent(rowInfo, "reccity", bebank.getString("citytxt"));
						setValueIfAbsent(rowInfo, "recswiftcode", bebank.getString("swift_code"));
						setValueIfAbsent(rowInfo, "recroutingnum", bebank.getString("routingnum"));
						setValueIfAbsent(rowInfo, "recothercode", bebank.getString("other_code"));
						setValueIfAbsent(rowInfo, "recbankaddress", bebank.getString("address_eng"));
					}
				}
				
				//代付类型不为其他时才设置导入收款人类型
				if(!"other".equals(getPayeeType(targetBill))){
					// The row's import payee type follows the bill's payee type unless that type
					// is "other"; a null type is not "other", so null is written.
					rowInfo.set("importpayeetype",getPayeeType(targetBill));
				}
				
				DynamicObject payee = rowInfo.getDynamicObject("payee");
				// Email and address are looked up only for customer or supplier payees, and only
				// fill blank fields.
				if(CasHelper.isNotEmpty(payee) && (isPayeeCustomer(targetBill)||isPayeeSupplier(targetBill))){
					Map<String, Object> resultMap = getPayeeInfo(payee.getPkValue(), getPayeeType(targetBill));
					setValueIfAbsent(rowInfo, "recemail", resultMap.get("payeeemail"));
					setValueIfAbsent(rowInfo, "recaddress", resultMap.get("payeeaddress"));
				}
			}
		}
	}

	/**
	 * <p>Title: getPayeeInfo</p>
	 * <p>Description: 收款类型为客户、供应商时，获取收款信息</p>
	 * @param payeeOrPayer 收款人
	 * @param payeeType 客户/供应商
	 * @return Map<String, Object>
	*/ 
    private Map<String, Object> getPayeeInfo(Object payeeOrPayer, String payeeType) {
        Map<String, Object> resultMap = new HashMap<>();
        String entityNameTemp = "";
        String addressPropName = "";
        // The payee type chooses both the entity to load and the address property inside its
        // address entry; any other type returns an empty map, whose lookups give null.
        if ("bd_supplier".equals(payeeType)) {
            entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
            addressPropName = "supplieraddress";
        } else if ("bd_customer".equals(payeeType)) {
            entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
            addressPropName = "customeraddress";
        } else {
            return resultMap;
        }
        if (CasHelper.isEmpty(entityNameTemp) || CasHelper.isEmpty(payeeOrPayer)) {
            return resultMap;
        }
        DynamicObject supplierCustDO = BusinessDataServiceHelper.loadSingleFromCache(payeeOrPayer, 
        		entityNameTemp, "entry_address." + addressPropName);
        if (CasHelper.isEmpty(supplierCustDO)) {
            return resultMap;
        }
        DynamicObjectCollection addressls = supplierCustDO.getDynamicObjectCollection("entry_address");
        if (addressls == null || addressls.size() <= 0) {
            return resultMap;
        }
        // The ids of all linked addresses are collected so they can be loaded together in one
        // query.
        Set<Object> addressIds = new HashSet<>();
        for (DynamicObject a : addressls) {
            addressIds.add(a.get(addressPropName + "_id"));
        }
        DynamicObject[] addresses = BusinessDataServiceHelper.load("bd_address", 
        		"default,detailaddress,addemail", new QFilter[]{new QFilter("id", "in", addressIds)});
        
        if (addresses != null) {
        	for (DynamicObject address : addresses) {
        		// The first loaded address flagged default supplies both values; if none is
        		// flagged, the map stays empty.
        		if (address.getBoolean("default")) {
        			resultMap.put("payeeemail", address.getString("addemail"));
        			resultMap.put("payeeaddress", address.getString("detailaddress"));
        			return resultMap;
				}
			}
        	
        }
      
        return resultMap;
    }
    
    
	/**
	 * 方法描述：设置加密金额
	 * @param targetBill
	 */
	private void setEncodeAmount(DynamicObject targetBill) {
		Boolean isencryption = targetBill.getBoolean("isencryption");
		String source = targetBill.getString("source");
		// Encryption happens only when the bill is marked encrypted and its source equals "BOTP".
		// isencryption is unboxed here, so a null would throw.
		if (isencryption && "BOTP".equals(source)) {// 加密金额
			DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
			if(entry != null && entry.size() > 0) {
				for(DynamicObject row:entry){
					// A row with a null amount or null local amount keeps its existing encrypted
					// field for that value.
					BigDecimal amount = row.getBigDecimal("e_amount");
					String encryptAmountStr = "";
					if(amount != null){
						encryptAmountStr = AgentPayBillHelper.encodeAmount(amount);
						row.set("e_encryptamount",encryptAmountStr);
					}
					BigDecimal localAmount = row.getBigDecimal("e_localamt");
					String encryptLocalAmountStr = "";
					if(localAmount != null){
						encryptLocalAmountStr = AgentPayBillHelper.encodeAmount(localAmount);
						row.set("e_encryptlocalamt",encryptLocalAmountStr);
					}
				}
			}
		}
	}
	
    
    private boolean isPayeeCustomer(DynamicObject targetBill) {
        return "bd_customer".equals(getPayeeType(targetBill));
    }

    private boolean isPayeeSupplier(DynamicObject targetBill) {
        return "bd_supplier".equals(getPayeeType(targetBill));
    }
    
    /**
     * Writes only when the current value is empty by CasHelper.isEmpty, so values mapped by the
     * conversion or entered earlier are never overwritten.
     */
    public void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
    	if(CasHelper.isEmpty(targetBill.get(key))) {
    		targetBill.set(key, value);
    	}
    }
    
    /**
     * Reads the copy made at the start of afterConvert, so it returns null if called before that
     * copy.
     */
    private String getPayeeType(DynamicObject targetBill) {
    	return targetBill.getString("payeetypelist");
    }
    
	
}
