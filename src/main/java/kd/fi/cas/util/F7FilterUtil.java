package kd.fi.cas.util;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.OrgHelper;

/**
 * F7过滤工具
 */
public class F7FilterUtil {

    /**
     * 核算组织F7：the accounting orgs on which the user holds the permission item (and the extra filter, if any).
     */
    public static ListShowParameter accountingOrgF7QFilter(BeforeF7SelectEvent evt, String appId, String entity, String permItemId, QFilter extra) {
        // The cast requires the picker to open as a list form.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Offers only the accounting orgs on which the current request's user holds permItemId,
        // for appId and entity.
        QFilter filter = new QFilter("id", "in", OrgHelper.getAuthAcctOrgIds(RequestContext.get().getCurrUserId(), appId, entity, permItemId));
        // The extra filter is ANDed and never replaces the permission filter; any earlier list
        // filter is overwritten.
        showParameter.getListFilterParameter().setFilter(extra == null ? filter : filter.and(extra));
        return showParameter;
    }
}
