/*
 * Narrows a set of orgs to those whose cash management init record has a reconciliation start date
 * on or before the given end date.
 */
package kd.fi.cas.formplugin.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.OrgHelper;

/**
 * 未达账项工具
 */
public class UnReachHelper {

    /**
     * 已启用银企对账的组织：those whose bank reconciliation starts on or before the end date.
     */
    public static List<Long> getOrgIds(DynamicObjectCollection orgs, Date endDate) {
        List<Long> orgIds = new ArrayList<>();
        // A null org collection or end date returns an empty list.
        if (orgs == null || endDate == null) {
            return orgIds;
        }
        for (Long orgId : OrgHelper.getIdList(orgs)) {
            // Runs one load per org. An org with no init record or no start date is dropped.
            DynamicObject init = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "id,recstartdate",
                    new QFilter[]{new QFilter("org", "=", orgId)});
            Date start = init == null ? null : init.getDate("recstartdate");
            // The end date counts: a start equal to endDate passes, because only a later start is
            // excluded.
            if (start != null && !start.after(endDate)) {
                orgIds.add(orgId);
            }
        }
        return orgIds;
    }
}
