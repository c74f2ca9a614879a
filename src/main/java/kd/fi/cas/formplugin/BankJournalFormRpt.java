/*
 * Builds the node string a bank journal report reads when printing all accounts. It queries the
 * bank accounts of the filtered orgs, one row per account and currency, and joins their ids.
 */
package kd.fi.cas.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;

/**
 * 银行日记账报表
 */
public class BankJournalFormRpt extends AbstractReportFormPlugin {

    /**
     * 过滤组织的银行账户×币别，以“%”连接的“组织_账户_币别”
     */
    public String buildNodeIdStr(ReportQueryParam queryParam) {
        DynamicObjectCollection orgs = queryParam.getFilter().getDynamicObjectCollection("org");
        // A missing org filter gives an empty string, which JournalBaseListDataRpt.getJournalParam
        // treats as no node chosen.
        if (orgs == null) {
            return "";
        }
        StringBuilder ids = new StringBuilder();
        for (DynamicObject acct : QueryServiceHelper.query("bd_accountbanks", "id,org.id as orgid,currency.fbasedataid.id as currencyid",
                AccountBankHelper.getAccountBankFilterByOrg(OrgHelper.getIdList(orgs)).toArray())) {
            // Each entry is org_account_currency ending in '%', for example "1_20_3%1_21_3%". The
            // trailing '%' makes even a single entry take the list branch in getJournalParam.
            ids.append(acct.getLong("orgid")).append('_').append(acct.getLong("id")).append('_').append(acct.getLong("currencyid")).append('%');
        }
        return ids.toString();
    }
}
