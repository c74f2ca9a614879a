/*
 * Supplies the cash journal report tree with the cash accounts to list. query copies the selected
 * cash accounts and display type from the report filter into inherited state before handing off to
 * the base query. getAcctPlainColl reads that stored account selection to build its account query.
 */
package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.DateUtils;

public class CashJournalTreeRpt extends JournalBaseTreeRpt {

	public CashJournalTreeRpt() {
		orgControlName = "org";
	}

	@Override
	public List<TreeNode> query(final ReportQueryParam queryParam, final String treeKey) throws Throwable {
		final FilterInfo filterInfo = queryParam.getFilter();
		// Null when no accounts are selected; getAcctPlainColl then queries the accounts of the
		// inherited orgColl instead.
		acctColl = filterInfo.getDynamicObjectCollection("accountcash");
		final String showtype = filterInfo.getString("showType");
		// A missing showType keeps the value showType already holds instead of overwriting it with
		// null.
		if (showtype != null) {
			showType = showtype;
		}
		return super.query(queryParam, treeKey);
	}

	@Override
	public DynamicObjectCollection getAcctPlainColl() {
		QFilter filter;
		if (acctColl != null) {
			filter = new QFilter("id", "in", OrgHelper.getIdList(acctColl));
		}else {
			filter=new QFilter("org", "in", OrgHelper.getIdList(orgColl));
		}
		// When closed accounts are excluded, only accounts whose closestatus is "0" are returned.
		if (!isContainClosed) {
			filter = filter.and(new QFilter("closestatus", "=", "0"));
		}else {
			final QFilter qFilter=QFilter.of("(closedate = null or closedate >= ?)", new Object[] {DateUtils.getDataFormat(beginDate, true)});
			filter.and(qFilter);
		}
		return QueryServiceHelper.query(this.getAlgoKey("getAcctPlainColl"), "cas_accountcash", "id,name as acctname,number as acctnumber,org.id as orgid,org.name as orgname,currency.fbasedataid.id as currencyid,currency.fbasedataid.name as currencyname", filter.toArray(), null);
	}
}
