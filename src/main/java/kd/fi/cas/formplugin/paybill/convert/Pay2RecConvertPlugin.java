/*
 * Completes receipt bills generated from payment bills during a conversion, in two framework
 * events that share state through two instance fields. afterCreateTarget loads the source payment
 * bills into srcBills and collects payee, account and org ids into needQueryIds. It then fills an
 * empty receipt org from the payee's internal company or, for other payee types, from the payee id
 * itself. afterFieldMapping reads the same two fields to pick the receiving bank account and to
 * set the entry settlement org, base currency, rate date, rate table and rate. It also computes
 * local-currency amounts per entry and in total, so it depends on afterCreateTarget having run
 * first for the same conversion.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.ConvertPluginEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.cas.business.opservice.helper.PaymentServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.ConvertRuleIdEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class Pay2RecConvertPlugin extends AbstractConvertPlugIn {

    private static Log logger = LogFactory.getLog(Pay2RecConvertPlugin.class);


    /**
     * 来源付款单数据，按单据id索引
     */
    private Map<Object, DynamicObject> srcBills = new HashMap(2);

    /**
     * 各个基础资料需要查询信息的ids
     */
    private Map<String, Set<Long>> needQueryIds = new HashMap(2);


    /**
     * 获取源单 付款单id
     */
    private Set<Long> getSrcIds(ConvertPluginEventArgs e) {
        // Returns null when the event yields no target bills; otherwise it holds one id per target
        // bill, taken from its first ConvertSource row, so several targets from the same payment
        // bill collapse into one set entry.
        ExtendedDataEntity[] billDataEntitys = getBillDataEntitys(e);
        if (billDataEntitys == null || billDataEntitys.length == 0) {
            return null;
        }
        Set<Long> returns = new HashSet<>(billDataEntitys.length);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            Object id = getSrcId(srcData.get(0), e);
            if (id != null) {
                // The id is parsed from its string form, so it has to be numeric.
                returns.add(Long.valueOf(id.toString()));
            }
        }
        return returns;
    }

    /**
     * 获取源各个原单id
     */
    private Object getSrcId(DynamicObject srcData, ConvertPluginEventArgs e) {
        // The source id is read by applying the event's "id" field property to the source row.
        if (e instanceof AfterCreateTargetEventArgs) {
            return ((AfterCreateTargetEventArgs) e).getFldProperties().get("id").getValue(srcData);
        } else if (e instanceof AfterCreateTargetEventArgs) {
            return ((AfterFieldMappingEventArgs) e).getFldProperties().get("id").getValue(srcData);
        }
        return null;
    }

    /**
     *
     * 获取目标单所有行数据
     */
    private ExtendedDataEntity[] getBillDataEntitys(ConvertPluginEventArgs e) {
        // The key is the conversion's target main type, so only header entities of that type are
        // returned.
        String targetEntityNumber = this.getTgtMainType().getName();

        if (e instanceof AfterCreateTargetEventArgs) {
            return (((AfterCreateTargetEventArgs) e).getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber));
        } else if (e instanceof AfterCreateTargetEventArgs) {
            return ((AfterFieldMappingEventArgs) e).getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        }
        return null;
    }

    @Override
    public void afterCreateTarget(AfterCreateTargetEventArgs e) {
        super.afterCreateTarget(e);

        String targetEntityNumber = this.getTgtMainType().getName();
        // These are the same header entities getSrcIds reads; the loop below reads each one's
        // source id again to find its payment bill in srcBills.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Set<Long> srcIds = getSrcIds(e);
        // With no source ids nothing is queried, and srcBills and needQueryIds keep their current
        // contents for afterFieldMapping.
        if (srcIds == null || srcIds.size() == 0) {
            return;
        }

        // Only the payment bill fields used later are selected: the payee data that defaults the
        // org here and the account fields afterFieldMapping matches on. The map is keyed by bill
        // id, as both loops expect.
        this.srcBills = PaymentServiceHelper.queryDatas("cas_paybill", new StringBuilder().append("org,payeetype,payee,payeeacctbank,payeebanknum,payeebank,payeracctbank,")
                .append("basecurrency").toString(), "id", srcIds);

        /** payee ,account ids */
        this.needQueryIds = PaymentServiceHelper.getNeedQueryIds(srcBills.values().stream().map(o -> o). toArray(DynamicObject[]::new), null, true);
        /** 供应商 和客户查询  获取default资金组织*/
        Map<Object, DynamicObject> suppliers = PaymentServiceHelper.queryDatas(AsstActTypeEnum.SUPPLIER.getValue(), "id,internal_company", "id", needQueryIds.get("key_Supplier"));
        // Suppliers and customers are loaded with their internal company so a trading-partner
        // payee can be mapped to an org; the id sets come from the "key_Supplier" and
        // "key_Customer" groups built by getNeedQueryIds.
        Map<Object, DynamicObject> customers = PaymentServiceHelper.queryDatas(AsstActTypeEnum.CUSTOMER.getValue(), "id,internal_company", "id", needQueryIds.get("key_Customer"));
        // Internal company ids are added to the "key_allpayee" group, so one org load below covers
        // them along with whatever that group already holds; partners with no internal company add
        // nothing.
        PaymentServiceHelper.addIds(needQueryIds, suppliers.values().stream().filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company"))).map(o -> o.getDynamicObject("internal_company").getLong("id")).collect(Collectors.toSet()), "key_allpayee");
        PaymentServiceHelper.addIds(needQueryIds, customers.values().stream().filter(d -> !CasHelper.isEmpty(d.getDynamicObject("internal_company"))).map(o -> o.getDynamicObject("internal_company").getLong("id")).collect(Collectors.toSet()), "key_allpayee");
        // 参与人集合查询数据
        Map<Object, DynamicObject> orgs = null;
        // When this group is empty, orgs stays null and the loop sets no org on any bill.
        Set<Long> allPayeeIds = needQueryIds.get("key_allpayee");
        if (CollectionUtils.isNotEmpty(allPayeeIds)) {
            // The cache load returns orgs keyed by primary key, which the loop looks up with
            // pkValue.
            orgs = BusinessDataServiceHelper.loadFromCache(allPayeeIds.toArray(), "bos_org");
        }

        // 遍历收款单 组织为空时 收款方 默认组织
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 目标单
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // 来源单行数据 大多是1
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // 来源单据id
            Object id = e.getFldProperties().get("id").getValue(srcData.get(0));
            // 来源单据数据
            DynamicObject srcBill = srcBills.get(id);

            // For suppliers and customers the payee is mapped to its internal company; without one
            // the bill gets no default org. Any other payee type uses the payee id directly as an
            // org id.
            Long payee = srcBill.getLong("payee");
            Object pkValue = null;
            String payeeType = srcBill.getString("payeetype");

            // Example: a supplier payee 501 whose internal company is org 100 gives pkValue 100,
            // and the receipt gets org 100 if its org is still empty.
            if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
                DynamicObject supplierDO = suppliers.get(payee);
                DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
                if (CasHelper.isEmpty(internal_company)) {
                    continue;
                }
                pkValue =internal_company.getPkValue();
            } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType)) {
                DynamicObject customerDO = customers.get(payee);
                DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
                if (CasHelper.isEmpty(internal_company)) {
                    continue;
                }
                pkValue = internal_company.getPkValue();
            } else {
                pkValue = payee;
            }
            // The default is written only when the target has an "org" property that is still
            // empty, so an org already on the bill is kept.
            if (orgs != null && targetBill.containsProperty("org") && EmptyUtil.isEmpty(targetBill.get("org"))) {
                DynamicObject org = orgs.get(pkValue);
                targetBill.set("org", org);
                logger.info("收款单组织为：{}", org);
            }
        }
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);

        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        // Accounts linked on the source bills are loaded with their open org and bank, using the
        // "key_payeeAcctbank" ids gathered in afterCreateTarget.
        Map<Object, DynamicObject> payeeacctbanks = PaymentServiceHelper.queryDatas("bd_accountbanks", new StringBuilder().append("id,openorg,bank")
                .toString(), "id", needQueryIds.get("key_payeeAcctbank"));
        // A second lookup, built from all source bills and the loaded accounts, backs the fallback
        // match in the loop.
        Map<String, DynamicObject> multiFilterbanks = PaymentServiceHelper.queryMultiFilterBanks(srcBills.values().toArray(new DynamicObject[0]), payeeacctbanks, null, true);

        // 遍历收款单 设置收款账户、结算组织、汇率及本位币金额
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 目标单
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // 来源单行数据 大多是1
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // 来源单据id
            Object id = e.getFldProperties().get("id").getValue(srcData.get(0));
            // 来源单据数据
            DynamicObject srcBill = srcBills.get(id);
            DynamicObject payeeAccount = null;
            // A zero or null payeeacctbank means no account is linked. The account is then matched
            // by target org plus payeebanknum, keyed as "orgId!banknum", when the target has an org.
            Long payeeacctbank = srcBill.getLong("payeeacctbank");
            if (payeeacctbank != null && payeeacctbank != 0) {
                payeeAccount = payeeacctbanks.get(payeeacctbank);
            }
            // 未取到账户时按组织和 payeebanknum 匹配
            if (payeeAccount == null && targetBill.getDynamicObject("org") != null) {
                // Example: target org 100 and payeebanknum "6222" look up key "100!6222"; a miss
                // leaves payeeAccount null.
                payeeAccount = multiFilterbanks.get(targetBill.getDynamicObject("org").getPkValue() + "!" + srcBill.getString("payeebanknum"));
            }

            // Under the AUTO_RENOTE_PAY_REV rule the account is not written, and payeebank and
            // openorg stay as mapped. Under other rules a found account always replaces
            // accountbank, while its bank and open org only fill empty fields.
            if (!ConvertRuleIdEnum.AUTO_RENOTE_PAY_REV.getRuleId().equals(this.getRule().getId()) && payeeAccount != null) {
                targetBill.set("accountbank", payeeAccount);
                setValueIfAbsent(targetBill, "payeebank", payeeAccount.getDynamicObject("bank"));
                setValueIfAbsent(targetBill, "openorg", payeeAccount.getDynamicObject("openorg"));
            }
            // 设置结算组织
            setSettleOrg(targetBill);

            // 设置基础币别
            DynamicObject org = targetBill.getDynamicObject("org");
            // Without an org the id 0 is used, both to fetch the base currency and to choose a
            // default rate table.
            long orgId = org == null ? 0L : (Long) org.getPkValue();
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            // basecurrency keeps its mapped value when the org yields none.
            if (EmptyUtil.isNoEmpty(baseCurrency)) {
                targetBill.set("basecurrency", baseCurrency);
            }
            // 设置汇率日期
            setValueIfAbsent(targetBill, "exratedate", DateUtils.getCurrentDate());
            //设置汇率表
            if (CasHelper.isEmpty(targetBill.getDynamicObject("exratetable"))) {
                // This runs only when no table was mapped, and it can still leave the table null
                // if the lookup fails.
                setDefaultExratetable(targetBill, orgId);
            }

            // 计算表头实际收款汇率及数据
            DynamicObject currency = targetBill.getDynamicObject("currency");
            BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");
            // A mapped rate other than 1 is kept as is, and quotation only defaults to "0". A
            // missing rate, or a rate of exactly 1, is recalculated below.
            if (!CasHelper.isEmpty(exchangeRate) && exchangeRate.compareTo(BigDecimal.ONE) != 0) {
                setValueIfAbsent(targetBill, "quotation", "0");
            } else {
                // Recalculation starts from rate 1 and quotation "0". These stand when either
                // currency is missing, both currencies are the same, no rate table is set, or the
                // table returns no rate.
                exchangeRate = BigDecimal.ONE;
                String quotation = "0";
                if (currency != null && baseCurrency != null) {
                    long srcCurrencyId = currency.getLong("id");
                    long destCurrencyId = baseCurrency.getLong("id");
                    boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                    if (isCurrencyDifferent) {
                        Date exrateDate = targetBill.getDate("exratedate");
                        DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
                        if (CasHelper.isNotEmpty(exrateTable)) {
                            // The rate is looked up from the bill currency to the base currency,
                            // in the chosen table, on the exchange-rate date; a true "quoteType"
                            // switches quotation to "1".
                            Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId, destCurrencyId, exrateTable.getLong("id"), exrateDate);
                            if (exchangeRateMap.get("exchangeRate") != null) {
                                exchangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
                            }
                            if (exchangeRateMap.get("quoteType") != null && ((Boolean) exchangeRateMap.get("quoteType")).booleanValue()) {
                                quotation = "1";
                            }
                        }
                    }
                }
                // Both values are written back so the entry amounts below and the saved bill use
                // the same rate.
                targetBill.set("exchangerate", exchangeRate);
                targetBill.set("quotation", quotation);
            }

            String quotation = targetBill.getString("quotation");
            DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
            // Local amounts use the base currency's amount precision, or 10 decimal places when
            // there is no base currency.
            int round = 10;
            if (basecurrency != null) {
                round = basecurrency.getInt("amtprecision");
            }

            DynamicObjectCollection entries = (DynamicObjectCollection) targetBill.get("entry");
            BigDecimal sumLocAmt = BigDecimal.ZERO;
            // Each entry gets local receivable, discount and actual amounts, and the header
            // localamt becomes the sum of the entries' e_localamt.
            for (DynamicObject entry : entries) {
                BigDecimal receivableAmt = entry.getBigDecimal("e_receivableamt");
                if (receivableAmt != null) {
                    BigDecimal recLocAmt = QuotationHelper.callToCurrency(receivableAmt,exchangeRate,quotation,round);
                    entry.set("e_receivablelocamt", recLocAmt);
                }
                BigDecimal discountAmt = entry.getBigDecimal("e_discountamt");
                if (discountAmt != null) {
                    BigDecimal disLocAmt = QuotationHelper.callToCurrency(discountAmt,exchangeRate,quotation,round);
                    entry.set("e_discountlocamt", disLocAmt);
                }
                BigDecimal actAmt = entry.getBigDecimal("e_actamt");
                // The actual amount is derived only when it is empty and both receivable and
                // discount exist, as receivable minus discount minus fee. Example: 100.00 - 10.00
                // - 5.00 = 85.00, rounded half-up (mode 4) to the currency's amount precision.
                if (receivableAmt != null && discountAmt != null && CasHelper.isEmpty(actAmt)) {
                    if (currency != null) {
                        actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee"))
                                .setScale(currency.getInt("amtprecision"), 4);
                    }else {
                        actAmt = receivableAmt.subtract(discountAmt).subtract(entry.getBigDecimal("e_fee"));
                    }

                    entry.set("e_actamt", actAmt);
                }
                // Re-read so that a value already on the entry and one just derived are both
                // converted.
                actAmt = entry.getBigDecimal("e_actamt");
                if(CasHelper.isNotEmpty(actAmt)) {
                    BigDecimal actLocAmt = QuotationHelper.callToCurrency(actAmt, exchangeRate, quotation, round);
                    entry.set("e_localamt", actLocAmt);
                }
                BigDecimal actLocalAmt = entry.getBigDecimal("e_localamt");
                // The sum takes e_localamt as stored, so an entry whose actual amount was empty
                // contributes whatever that field already holds.
                sumLocAmt = sumLocAmt.add(actLocalAmt);
            }
            targetBill.set("localamt", sumLocAmt);
        }
    }

    /**
     * One settlement org is chosen per bill and written only to entries whose e_settleorg is
     * empty; when no org is found, the entries are left unchanged.
     */
    private void setSettleOrg(DynamicObject targetBill) {
        DynamicObject receivingtype = targetBill.getDynamicObject("receivingtype");
        // 开启部分认领时，启用核算的收款组织作为结算组织，否则取收款账户的开户组织；未开启部分认领时取开户组织
        Object org = null;
        if (receivingtype != null && receivingtype.getBoolean("ispartreceivable")) {
            DynamicObject recOrg = targetBill.getDynamicObject("org");
            // The org is reloaded with only "fisaccounting", so this path needs the bill to
            // already have an org.
            recOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), "fisaccounting");
            if (recOrg.getBoolean("fisaccounting")) {
                //仅启用核算的组织，才赋值为结算组织
                org = recOrg;
            } else {
                DynamicObject recAccount = targetBill.getDynamicObject("accountbank");
                if (recAccount != null) {
                    org = recAccount.get("openorg");
                }
            }
        } else {
            // Without partial receiving the header openorg is used, which the account match in
            // afterFieldMapping may have filled.
            org = targetBill.get("openorg");
        }
        for (DynamicObject entry : targetBill.getDynamicObjectCollection("entry")) {
            if (org != null && entry.getDynamicObject("e_settleorg") == null) {
                entry.set("e_settleorg", org);
            }
        }
    }

    /**
     * Emptiness is judged by CasHelper.isEmpty, so a value already present is not overwritten.
     */
    public void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
        if (CasHelper.isEmpty(targetBill.get(key))) {
            targetBill.set(key, value);
        }
    }

    /**
     * A failed lookup is logged and the table is set to null instead of stopping the conversion.
     * The set also replaces any existing value, so the caller invokes it only when the table is
     * empty.
     */
    private static void setDefaultExratetable(DynamicObject targetBill, Long orgId) {
        DynamicObject exchangeRateTable = null;
        try {
            exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        } catch (Exception e) {
            logger.error(e);
        }
        targetBill.set("exratetable", exchangeRateTable);
    }

}
