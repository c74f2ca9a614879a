/*
 * Bank-journal report query that specialises the shared journal report base for cas_bankjournal
 * rows keyed by accountbank. It adds bank-specific columns, declared under the same names in the
 * row metadata, the select string and the displayed field list. When the parameters are built it
 * reads amount filter values and custom sort rows from the report filter. It then turns those into
 * query conditions. In combined mode it builds the whole filter itself, otherwise it appends the
 * amount condition to the parent's filters.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.param.JournalParam;

/**
 * @Description 银行日记账报表
 */
public class BankJournalListDataRpt extends JournalBaseListDataRpt {

    /**
     * Names of the report filter's custom sort entry and of its field and direction columns, read
     * by getOrderBys.
     */
    private static final String CUSTOMSORTENTRY = "customsortentry";
    private static final String FIELDCOMBO = "fieldcombo";
    private static final String SORTCOMBO = "sortcombo";

    /**
     * These inherited fields set the journal entity and the account property that the base class
     * and getQFilter use.
     */
    public BankJournalListDataRpt() {
        this.journalEntity = "cas_bankjournal";
        this.acctPropertyName = "accountbank";
        this.type = "2";
    }

    /**
     * Turns each sort row into "field direction"; for example a row with fieldcombo bookdate and
     * sortcombo desc gives "bookdate desc". Returns null for a null or empty entry.
     */
    private String[] getOrderBys(List<Object> sortEntry) {
        if (sortEntry != null && sortEntry.size() > 0) {
            String[] tOrderBys = new String[sortEntry.size()];
            for (int i = 0; i < sortEntry.size(); i++) {
                DynamicObject sort = (DynamicObject) sortEntry.get(i);
                tOrderBys[i] = sort.getString(FIELDCOMBO) + " " + sort.getString(SORTCOMBO);
            }
            return tOrderBys;
        }
        return null;
    }

    /**
     * Each added field name must equal an alias or column in getQueryFields, or the row data would
     * not match the declared metadata.
     */
    @Override
    protected List<Field> getRowMetaField() {
        List<Field> list = super.getRowMetaField();
        list.add(new Field("openorgname", DataType.StringType));
        list.add(new Field("settlementtype", DataType.StringType));
        list.add(new Field("settlementnumber", DataType.StringType));
        list.add(new Field("oppbank", DataType.StringType));
        list.add(new Field("batchno", DataType.StringType));
        // bankno is the account id, so it is typed as a long; it must match the alias in
        // getQueryFields.
        list.add(new Field("bankno", DataType.LongType));
        list.add(new Field("ischeck", DataType.BooleanType));
        list.add(new Field("isvalid", DataType.BooleanType));
        list.add(new Field("avddate", DataType.TimestampType));
        list.add(new Field("pddate", DataType.TimestampType));
        list.add(new Field("createtime", DataType.TimestampType));
        list.add(new Field("feepayer", DataType.StringType));
        list.add(new Field("preparationdate", DataType.TimestampType));
        list.add(new Field("tracedate", DataType.TimestampType));
        list.add(new Field("datasource", DataType.StringType));
        list.add(new Field("billno", DataType.StringType));
        return list;
    }

    /**
     * Aliases rename joined values, such as openorg.name to openorgname and bankcheckflag to
     * batchno, so that they match the field names declared in getRowMetaField and getShowFields.
     */
    @Override
    protected String getQueryFields(JournalParam param) {
        return super.getQueryFields(param)
                + ",billno,bankcheckflag as batchno,openorg.name as openorgname"
                + ",settlementtype.name as settlementtype,settlementnumber,oppbank"
                + ",accountbank.id as bankno,ischeck,isvalid,avddate,pddate,createtime"
                + ",feepayer,preparationdate,tracedate,datasource";
    }

    /**
     * Adds the same sixteen names as getRowMetaField so that the extra columns are shown.
     */
    @Override
    protected List<String> getShowFields() {
        List<String> list = super.getShowFields();
        list.add("openorgname");
        list.add("settlementtype");
        list.add("settlementnumber");
        list.add("oppbank");
        list.add("batchno");
        list.add("bankno");
        list.add("ischeck");
        list.add("isvalid");
        list.add("avddate");
        list.add("pddate");
        list.add("createtime");
        list.add("feepayer");
        list.add("preparationdate");
        list.add("tracedate");
        list.add("datasource");
        list.add("billno");
        return list;
    }

    @Override
    protected JournalParam getJournalParam(ReportQueryParam reportQueryParam, Object extraParam) {
        JournalParam journalParam = super.getJournalParam(reportQueryParam, extraParam);
        FilterInfo filterInfo = reportQueryParam.getFilter();
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        for (FilterItemInfo filterItemInfo : filterItems) {
            // When the parent returns no parameter object, every filter item is skipped and null
            // is returned, though orderBys is still set.
            if (journalParam == null) {
                continue;
            }
            String propName = filterItemInfo.getPropName();
            // Amount, comparison operator and amount column are stored separately; getQFilter only
            // uses them when all three are present.
            if (propName.equals("filter_amt")) {
                journalParam.setAmt(filterItemInfo.getBigDecimal());
                continue;
            }
            if (propName.equals("filter_type")) {
                journalParam.setFilterType(filterItemInfo.getString());
                continue;
            }
            if (propName.equals("filter_amttype")) {
                journalParam.setFilterAmtType(filterItemInfo.getString());
                continue;
            }
        }
        // The custom sort rows from the filter's other entries set the inherited orderBys, which
        // stays null when none are given.
        orderBys = getOrderBys(filterInfo.getOtherEntryFilter().get(CUSTOMSORTENTRY));
        return journalParam;
    }

    @Override
    public QFilter[] getQFilter(JournalParam param) {
        QFilter amtFilter = null;
        String filterAmtType = param.getFilterAmtType();
        String filterType = param.getFilterType();
        BigDecimal amt = param.getAmt();
        // The amount column name is the filter field, the chosen type is the operator and the
        // amount is the value.
        if (!(StringUtils.isEmpty(filterAmtType)) && !(StringUtils.isEmpty(filterType)) && amt != null) {
            amtFilter = new QFilter(filterAmtType, filterType, amt);
            // For a non-zero amount with any operator other than "=", a positive-value condition
            // is added: with ">=" and 100 the result is column >= 100 and column > 0, while an
            // amount of 0 or the "=" operator keeps only the first condition.
            if (BigDecimal.ZERO.compareTo(amt) != 0 && !filterType.equals("=")) {
                amtFilter = amtFilter.and(new QFilter(filterAmtType, ">", BigDecimal.ZERO));
            }
        }
        // Combined mode replaces the parent's filters with one chained filter on the single org id
        // plus the optional conditions below.
        if (param.isCombine()) {
            Set<Long> orgIdSet = new HashSet<>();
            orgIdSet.add(param.getOrgid());
            QFilter filter = new QFilter("org", "in", orgIdSet);
            if (null != amtFilter) {
                filter = filter.and(amtFilter);
            }
            // A currency or account id of 0 means no restriction on that field.
            if (param.getCurrencyid() != 0) {
                filter = filter.and(new QFilter("currency", "=", param.getCurrencyid()));
            }
            if (param.getAcctid() != 0) {
                filter = filter.and(new QFilter(acctPropertyName, "=", param.getAcctid()));
            }
            // With date type 1 and both periods set, the range runs from the begin period's start
            // date to the end period's end date; otherwise explicit dates are used only when both
            // are set, and no date condition applies if neither case holds.
            if (param.getDateType() == 1 && (param.getBeginPeriod() != null & param.getEndPeriod() != null)) {
                filter = filter.and(new QFilter("bookdate", ">=", param.getBeginPeriod().getDate("begindate")))
                        .and(new QFilter("bookdate", "<=", param.getEndPeriod().getDate("enddate")));
            } else if (param.getBeginDate() != null && param.getEndDate() != null) {
                filter = filter.and(new QFilter("bookdate", ">=", param.getBeginDate()))
                        .and(new QFilter("bookdate", "<=", param.getEndDate()));
            }
            return filter.toArray();
        }
        // Without an amount condition the parent's filters are returned unchanged.
        if (null == amtFilter) {
            return super.getQFilter(param);
        }
        // The parent's filters are copied into a list so that the amount condition can be appended
        // as one more array element.
        QFilter[] qFilters = super.getQFilter(param);
        List<QFilter> qfilterList = new ArrayList<>();
        Stream.of(qFilters).forEach(v -> qfilterList.add(v));
        qfilterList.add(amtFilter);
        return qfilterList.toArray(new QFilter[qfilterList.size()]);
    }
}
