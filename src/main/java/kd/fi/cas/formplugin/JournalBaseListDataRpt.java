/*
 * Loads the journal rows of a report query and returns them as an in-memory data set with a fixed
 * column layout. getJournalParam reads the filter and the node string passed as the selected
 * object into a JournalParam. getQFilter turns that param into conditions, and query runs them
 * against journalEntity, ordered by org and then by orderBys. Subclasses must set journalEntity
 * and acctPropertyName before query runs, because both go into the select list and the filters.
 * Values are copied by field name into getRowMetaField's layout, so layout fields the query does
 * not select come back null.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportListDataPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.param.JournalParam;

/**
 * 日记账报表列表基类：the journal rows of the filter's orgs, or of the tree node chosen, sorted by org first.
 */
public abstract class JournalBaseListDataRpt extends AbstractReportListDataPlugin {
    /**
     * Entity that holds the journal rows, set by the subclass, for example cas_cashjournal.
     */
    protected String journalEntity;
    /**
     * Name of the account field on journalEntity. It feeds the acctid alias in the select list and
     * every account condition.
     */
    protected String acctPropertyName;
    /**
     * 1 现金，2 银行
     */
    protected String type;
    /**
     * Sort keys that follow orgid; when null, rows sort by bookdate only.
     */
    protected String[] orderBys;

    /**
     * With a null param (no org), an empty data set with the full column layout is still returned,
     * so the report shows its headers and no rows.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        JournalParam param = getJournalParam(reportQueryParam, selectedObj);
        List<Field> fields = getRowMetaField();
        List<Object[]> rows = new ArrayList<>();
        if (param != null) {
            StringBuilder orderBy = new StringBuilder("orgid");
            // A null orderBys gives "orgid,bookdate"; {"bookdate","id"} gives "orgid,bookdate,id".
            for (String order : orderBys == null ? new String[]{"bookdate"} : orderBys) {
                orderBy.append(',').append(order);
            }
            DataSet journals = QueryServiceHelper.queryDataSet(getClass().getName(), journalEntity, getQueryFields(param),
                    getQFilter(param), orderBy.toString());
            // Names the query actually selected. A layout field outside them is set to null
            // instead of being read from the row.
            List<String> columns = Arrays.asList(journals.getRowMeta().getFieldNames());
            for (Row journal : journals) {
                // Each array follows getRowMetaField's order, which must match the RowMeta built
                // below.
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = columns.contains(fields.get(i).getName()) ? journal.get(fields.get(i).getName()) : null;
                }
                rows.add(values);
            }
        }
        // The result's schema is getRowMetaField's list, not the query's, so subclasses control
        // the columns through that method alone.
        return Algo.create(getClass().getName()).createDataSet(rows, new RowMeta(fields.toArray(new Field[0])));
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Adds one plain column per shown field to the list passed in and returns that same list.
        for (String field : getShowFields()) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(field);
            columns.add(column);
        }
        return columns;
    }

    /**
     * 结果的列
     */
    protected List<Field> getRowMetaField() {
        // This order is the value order of each row array built in query. Names must match the
        // aliases from getQueryFields for their values to be filled.
        List<Field> list = new ArrayList<>();
        list.add(new Field("orgid", DataType.LongType));
        list.add(new Field("orgname", DataType.StringType));
        list.add(new Field("acctid", DataType.LongType));
        list.add(new Field("currencyid", DataType.LongType));
        list.add(new Field("bookdate", DataType.DateType));
        list.add(new Field("description", DataType.StringType));
        list.add(new Field("debitamount", DataType.BigDecimalType));
        list.add(new Field("creditamount", DataType.BigDecimalType));
        return list;
    }

    /**
     * 显示的列
     */
    protected List<String> getShowFields() {
        // Returns a new mutable list on each call, so subclasses can add or remove fields.
        return new ArrayList<>(Arrays.asList("orgname", "bookdate", "description", "debitamount", "creditamount"));
    }

    /**
     * The aliases orgid, orgname, acctid and currencyid match the result layout; only the account
     * path changes with acctPropertyName.
     */
    protected String getQueryFields(JournalParam param) {
        return "org.id as orgid,org.name as orgname," + acctPropertyName + ".id as acctid,currency.id as currencyid"
                + ",bookdate,description,debitamount,creditamount";
    }

    /**
     * 查询参数：the filter's orgs, periods and dates, and the node chosen (one node: a combined query; "%"-joined
     * leaves: print all). Null without an org: no rows.
     */
    protected JournalParam getJournalParam(ReportQueryParam reportQueryParam, Object extraParam) {
        FilterInfo filter = reportQueryParam.getFilter();
        DynamicObjectCollection orgs = filter.getDynamicObjectCollection("org");
        // A missing or empty org filter returns null, and query turns that into an empty data set.
        if (orgs == null || orgs.isEmpty()) {
            return null;
        }
        JournalParam param = new JournalParam();
        param.setOrgIds(OrgHelper.getIdList(orgs));
        // A datetype of "1" selects the period range; any other value, including null, selects the
        // date range.
        param.setDateType("1".equals(filter.getString("datetype")) ? 1 : 0);
        param.setBeginPeriod(filter.getDynamicObject("beginperiod"));
        param.setEndPeriod(filter.getDynamicObject("endperiod"));
        param.setBeginDate(filter.getDate("begindate"));
        param.setEndDate(filter.getDate("enddate"));
        // The selected object is a node string: either a '%'-joined list of leaves from the form
        // plugins, or a single tree node id.
        String nodes = extraParam == null ? "" : extraParam.toString();
        // For example, "1_20_3%1_21_3%" gives the node ids [1_20_3, 1_21_3]; split drops the
        // trailing empty piece.
        if (nodes.contains("%")) {
            param.setNodeIds(new ArrayList<>(Arrays.asList(nodes.split("%"))));
        } else if (!nodes.isEmpty()) {
            // A single node "1_20_3" sets org 1, account 20 and currency 3. An org node "1" leaves
            // account and currency at 0, which getQFilter skips. The tree's placeholder id "0"
            // gives org 0.
            String[] ids = nodes.split("_");
            param.setCombine(true);
            param.setOrgid(Long.parseLong(ids[0]));
            param.setAcctid(ids.length > 1 ? Long.parseLong(ids[1]) : 0L);
            param.setCurrencyid(ids.length > 2 ? Long.parseLong(ids[2]) : 0L);
        }
        return param;
    }

    /**
     * 查询条件：the orgs (a combined query: the node's org, and its account and currency when given), the leaves'
     * accounts for print all, the periods' or the dates' range.
     */
    public QFilter[] getQFilter(JournalParam param) {
        List<QFilter> filters = new ArrayList<>();
        // A combined query narrows the rows to the node's single org instead of all the filter's
        // orgs.
        filters.add(new QFilter("org", "in", param.isCombine() ? Arrays.asList(param.getOrgid()) : param.getOrgIds()));
        // A zero account or currency means the node carried none, so that condition is left out.
        if (param.isCombine() && param.getAcctid() != 0) {
            filters.add(new QFilter(acctPropertyName, "=", param.getAcctid()));
        }
        if (param.isCombine() && param.getCurrencyid() != 0) {
            filters.add(new QFilter("currency", "=", param.getCurrencyid()));
        }
        // For print all, each account is the second part of a leaf id, so [1_20_3, 1_21_3] gives
        // accounts {20, 21}. Ids without '_' add nothing, and currency parts are not used, so
        // every currency of a listed account matches.
        if (!param.getNodeIds().isEmpty()) {
            Set<Long> acctIds = new HashSet<>();
            param.getNodeIds().stream().map(node -> node.split("_")).filter(ids -> ids.length > 1)
                    .forEach(ids -> acctIds.add(Long.parseLong(ids[1])));
            filters.add(new QFilter(acctPropertyName, "in", acctIds));
        }
        // Periods apply only with date type 1 and both periods set. The range runs from the begin
        // period's begindate to the end period's enddate, both inclusive.
        if (param.getDateType() == 1 && param.getBeginPeriod() != null && param.getEndPeriod() != null) {
            filters.add(new QFilter("bookdate", ">=", param.getBeginPeriod().getDate("begindate")));
            filters.add(new QFilter("bookdate", "<=", param.getEndPeriod().getDate("enddate")));
        } else if (param.getBeginDate() != null && param.getEndDate() != null) {
            filters.add(new QFilter("bookdate", ">=", param.getBeginDate()));
            filters.add(new QFilter("bookdate", "<=", param.getEndDate()));
        }
        return filters.toArray(new QFilter[0]);
    }
}
