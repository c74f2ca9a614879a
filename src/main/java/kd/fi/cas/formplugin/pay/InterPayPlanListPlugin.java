/*
 * Restricts the cas_interpayplan list to rows whose org is one on which the current user holds the
 * given permission item.
 */
package kd.fi.cas.formplugin.pay;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款计划-单据列表
 */
public class InterPayPlanListPlugin extends AbstractCasBillListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		//设置当前用户有权限的组织过滤
		String appId =this.getView().getFormShowParameter().getAppId(); 
		// Uses the app id of the show parameter when present, otherwise "cas". Either one is
		// resolved through AppMetadataCache to its metadata id before the org lookup.
		if (EmptyUtil.isNotEmpty(appId)) {
			appId = AppMetadataCache.getAppInfo(appId).getId(); //获取metadata的id
		} else {
			appId = AppMetadataCache.getAppInfo("cas").getId(); //获取metadata的id
		}
		Set<Long> orgIds = OrgHelper.getAuthBankOrgIds(RequestContext.get().getCurrUserId(), appId , "cas_interpayplan", "47150e89000000ac");
		
		// Keeps only rows whose org id is in the permitted set.
		QFilter qFilter = new QFilter("org", "in", orgIds);
		List<QFilter> filters = e.getQFilters();
		filters.add(qFilter);
		e.getQFilters().add(qFilter);
	}

}
