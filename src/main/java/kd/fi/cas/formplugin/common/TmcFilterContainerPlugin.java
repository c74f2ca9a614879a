/*
 * Narrows the F7 lookups of account fields in an advanced filter panel to accounts that the
 * current user's authorized organizations may use. For views that are not list views, initialize
 * binds the filtercontainerap panel to the bill form id cached under formId and registers the
 * handler. On list views the same method runs as the overridden list-plugin hook. The handler
 * works out the app and bill form id from the view and asks OrgHelper for authorized orgs. It then
 * appends one QFilter to the event, either on the org field or on account ids read from the
 * use-org table with a parameterized SQL query.
 */
package kd.fi.cas.formplugin.common;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Deacription 高级过滤账户过滤逻辑，页面新增filtercontainerap过滤面板类使用此插件
 */
public class TmcFilterContainerPlugin extends AbstractListPlugin {

    public static final String FILTER_CONTAINER = "filtercontainerap";
    private static final String FDATAID = "fdataid";
    /**
     * The placeholder list built in getAcctIdsByUseOrg is appended directly after this prefix, so
     * it must end with "in ".
     */
    private static final String ACCOUNTBANKS_U_WHERE_FUSEORGID_IN = "select fdataid from t_bd_accountbanks_u where fuseorgid in ";
    private static final String DELIMITER = ",";
    private static final String PREFIX = "(";
    private static final String SUFFIX = ")";
    private static final String QUESTION_MARK = "?";
    private static final String FORM_ID = "formId";
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        // The panel is wired only when a form id was cached and the view is not a list view;
        // otherwise initialize does nothing.
        String formId = this.getPageCache().get(FORM_ID);
        if (!(getView() instanceof ListView) && EmptyUtil.isNoEmpty(formId)) {
            FilterContainer filterContainer = this.getControl(FILTER_CONTAINER);
            // Tells the panel which bill's fields it filters before the F7 listener is attached.
            filterContainer.setBillFormId(formId);
            filterContainer.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
        }
    }

    /**
     * 高级过滤面板下拉框基础资料过滤
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        addFilterByAccountBank(args);
    }

    /**
     * 账户过滤逻辑，过滤业务组织权限和帐号使用组织
     */
    private void addFilterByAccountBank(BeforeFilterF7SelectEvent args) {
        String refEntityId = args.getRefEntityId();
        // Only these three referenced entity types are restricted; every other F7 in the panel
        // keeps its default choices.
        if ("bd_accountbanks".equals(refEntityId) || "am_accountbank".equals(refEntityId) || "cas_accountcash".equals(refEntityId)) {
            // 获取当前页面的应用和单据标识，用于查询有权限的组织
            String appId = "";
            String billFormId = "";
            if (getView() instanceof ListView) {
                ListShowParameter listParam = (ListShowParameter) getView().getFormShowParameter();
                appId = listParam.getAppId();
                billFormId = listParam.getBillFormId();
                BillList control = getControl(BILLLISTAP);
                // Payment and receipt bill lists replace the show-parameter values with app "cas"
                // and the list's own entity id, so permissions are checked against that bill.
                if (control != null && ("cas_paybill".equals(control.getEntityId()) || "cas_recbill".equals(control.getEntityId()))) {
                    appId = "cas";
                    billFormId = control.getEntityId();
                }
            } else {
                // Non-list views take both ids from the form config instead of the show parameter.
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                appId = formShowParameter.getFormConfig().getAppId();
                billFormId = formShowParameter.getFormConfig().getEntityTypeId();
            }
            // Without both ids no permission lookup can be made, so the F7 is left unfiltered
            // rather than emptied.
            if (EmptyUtil.isEmpty(appId) || EmptyUtil.isEmpty(billFormId)) {
                return;
            }
            // The current user id, the app, the bill form id and the fixed code in the last
            // argument are passed as they are.
            List<Long> authorizedOrgs = OrgHelper
                    .getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()), appId, billFormId, "47150e89000000ac");
            // An empty permission result lets no account through.
            if (EmptyUtil.isNoEmpty(authorizedOrgs)) {
                // Typed as Set<Object> so the same set serves as the QFilter value and as the SQL
                // parameter array.
                Set<Object> orgIds = authorizedOrgs.stream().collect(Collectors.toSet());
                //账户调整和现金账户基础资料查询特殊处理，以orgId为准
                if ("cas_balanceadjust".equals(billFormId) || "cas_accountcash".equals(refEntityId)) {
                    QFilter qFilter = new QFilter("org", "in", orgIds);
                    args.getQfilters().add(qFilter);
                } else {
                    //增加过滤使用组织的账号,自定义sql
                    Set<Long> acctIdsByUseOrg = getAcctIdsByUseOrg(orgIds);
                    // If no account matches the use orgs, the empty set lets no account through.
                    QFilter qFilter = new QFilter("id", "in", acctIdsByUseOrg);
                    args.getQfilters().add(qFilter);
                }
            } else {
                args.getQfilters().add(new QFilter("id", "in", new HashSet<>()));
            }
        }
    }

    /**
     * 根据业务组织寻找使用组织的账号
     */
    private Set<Long> getAcctIdsByUseOrg(Set<Object> orgIds){
        // 按组织数量拼接占位符
        StringJoiner stringJoiner = new StringJoiner(DELIMITER,PREFIX,SUFFIX);
        // One placeholder per org. For example, three orgs give "(?,?,?)", so the parameter count
        // always matches orgIds.toArray().
        orgIds.forEach(o ->stringJoiner.add(QUESTION_MARK));
        // 从t_bd_accountbanks_u按使用组织查询账号
        String selectSql = ACCOUNTBANKS_U_WHERE_FUSEORGID_IN + stringJoiner;
        // Runs on the "sys" route, and the parameters bind in the set's iteration order. Each
        // fdataid read is added to a set, so an account shared by several orgs appears once.
        return DB.query(new DBRoute("sys"), selectSql, orgIds.toArray(), resultSet -> {
            Set<Long> dataIds = new HashSet<>(orgIds.size());
            while(resultSet.next()) {
                if (EmptyUtil.isNoEmpty(resultSet) && EmptyUtil.isNoEmpty(resultSet.getLong(FDATAID))) {
                    dataIds.add(resultSet.getLong(FDATAID));
                }
            }
            return dataIds;
        });
    }
}
