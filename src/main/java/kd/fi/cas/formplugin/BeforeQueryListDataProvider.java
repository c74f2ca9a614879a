/*
 * Before each page of list data is fetched, re-processes the list's query filters when the page
 * has no cached marker or the marker starts with onlyonepage_. Processing runs before, the
 * subclass's doProcess and after, in that order. before walks every filter and its nested filters,
 * records the date bound in dateFilterBegin or dateFilterEnd, and removes the date filter from the
 * query. Helper methods turn a collected filter into ids by querying a base-data entity.
 * deleteQFilters and backFilters let a subclass take named fields out of the query and later put
 * them back.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.TmcAppCache;
import kd.fi.cas.util.DateUtils;

/**
 * @Description: 列表查询前处理过滤条件的基类
 */
public abstract class BeforeQueryListDataProvider extends ListDataProvider {
    private static final Log logger = LogFactory.getLog(BeforeQueryListDataProvider.class);
    /**
     * Shared cas list-query cache; beforeGetData reads a string marker from it, keyed by the
     * current page id.
     */
    protected IAppCache iAppCache = TmcAppCache.get("cas", "listquery", "query");
    protected String pageId;
    /**
     * @Description: 可以通过子类赋值
     */
    protected QFilter dateFilter = null;
    /**
     * Set by parseDateBeginAndEnd: the begin comes from a >= condition as is, and the end from any
     * other condition after passing through DateUtils.getNextSeconds with -1.
     */
    protected Date dateFilterBegin;
    protected Date dateFilterEnd;
    /**
     * Loaded from getQFilters on the first getFilterList call; a subclass can replace it through
     * setFilterList.
     */
    private List<QFilter> filterList;
    /**
     * Set by subclasses through setClazzName; beforeGetData compares it with "BankVCCheckList".
     */
    private String clazzName = "";

    //删除的过滤条件
    private List<QFilter> deletedFilters = new ArrayList<>(8);

    public List<QFilter> getFilterList() {
        if (filterList == null) {
            filterList = getQFilters();
        }
        return filterList;
    }

    public void setFilterList(List<QFilter> filterList) {
        this.filterList = filterList;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // Filters are adjusted before the superclass runs the query, so the fetched page reflects
        // the adjusted list.
        beforeGetData();
        return super.getData(start, limit);
    }

    protected void beforeGetData() {
        pageId = PageRowCacheUtils.getPageId();
        String cacheId = iAppCache.get(pageId, String.class);

        //缓存不存在或为单页标识时，重新处理过滤条件
        if (!StringUtils.isNotEmpty(cacheId) || cacheId.startsWith("onlyonepage_")) {
            prepareShowData();
        }

        if ("BankVCCheckList".equals(clazzName)) {
            // For that list, every filter whose property is exactly bizdate is removed from the
            // live query on each fetch, whether or not the filters were re-processed.
            getQFilters().removeIf(o -> o.getProperty().equals("bizdate"));
        }
    }

    private void prepareShowData() {
        // 加入调用前后的方法
        before();
        doProcess();
        after();
    }

    /**
     * Each top-level filter is flattened into the parent of its first nest followed by all nested
     * filters, or into itself alone when it has no nests, and each piece is classified by
     * property. Org pieces are copied and ANDed together. For account, currency and period, a
     * later match replaces an earlier one, and a period piece whose value text is "0" is ignored.
     */
    protected void before() {
        List<QFilter> filters = getFilterList();
        QFilter orgFilter = null;
        QFilter acctFilter = null;
        QFilter currencyFilter = null;
        QFilter periodFilter = null;
        int dateIndex = -1;
        if (null != filters && !filters.isEmpty()) {
            for (int i = 0; i < filters.size(); i++) {
                List<QFilter.QFilterNest> qFilterNestList = filters.get(i).getNests(true);
                List<QFilter> singleFilterList = new LinkedList<>();
                for (QFilter.QFilterNest qFilterNest : qFilterNestList) {
                    singleFilterList.add(qFilterNest.getFilter());
                }
                if (!qFilterNestList.isEmpty()) {
                    singleFilterList.add(0, qFilterNestList.get(0).getParent());
                } else {
                    singleFilterList.add(filters.get(i));
                }
                for (QFilter singleFilter : singleFilterList) {
                    String property = singleFilter.getProperty();
                    if (property.equals("org") || property.startsWith("org.")) {
                        if (orgFilter == null) {
                            orgFilter = singleFilter.copy();
                        } else {
                            orgFilter = orgFilter.and(singleFilter.copy());
                        }
                    } else if (property.startsWith("accountbank.")) {
                        acctFilter = new QFilter(singleFilter.getProperty(), singleFilter.getCP(), singleFilter.getValue());
                    } else if (property.startsWith("currency.")) {
                        currencyFilter = new QFilter(singleFilter.getProperty(), singleFilter.getCP(), singleFilter.getValue());
                    } else if (getDatePropertyName().equals(property)) {
                        dateFilter = singleFilter.copy();
                        parseDateBeginAndEnd();
                        dateIndex = i;
                    } else if (property.startsWith("period.") && !singleFilter.getValue().toString().equals("0")) {
                        periodFilter = singleFilter.copy();
                    } else if (property.startsWith("bankaccount.")) {
                        acctFilter = new QFilter(singleFilter.getProperty(), singleFilter.getCP(), singleFilter.getValue());
                    }
                }
            }
        }

        //移除日期过滤条件
        if (dateIndex >= 0) {
            // Removes the date filter from the cached list and from the live query filters, once
            // when they are the same list.
            filters.remove(dateIndex);
            if (filters != this.getQFilters()) {
                this.getQFilters().remove(dateIndex);
            }
        }
        logger.info("orgFilter:" + orgFilter);
    }

    /**
     * Called between before and after each time the filters are re-processed.
     */
    public abstract void doProcess();

    /**
     * @Description: 子类重写此回复数据方法
     */
    protected void after() {

    }

    protected String getDatePropertyName() {
        return "bizdate";
    }

    /**
     * Shared pattern of the four id helpers: processFilterProp rewrites the passed filter in
     * place, the filter is run against one base-data entity to read ids, and a null filter or no
     * matching rows gives an empty list. Example: org.number = X becomes number = X and is queried
     * against bos_org.
     */
    protected List<Long> getOrgIds(QFilter filter) {
        List<Long> orgIds = new ArrayList<>(10);
        if (filter != null) {
            processFilterProp(filter);
            DynamicObjectCollection coll = QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter});
            if (coll.size() > 0) {
                orgIds.addAll(OrgHelper.getIdList(coll));
            }
        }
        return orgIds;
    }

    protected List<Long> getCurrencyIds(QFilter filter) {
        List<Long> currencyIds = new ArrayList<>(10);
        if (filter != null) {
            processFilterProp(filter);
            DynamicObjectCollection coll = QueryServiceHelper.query("bd_currency", "id", new QFilter[]{filter});
            if (coll.size() > 0) {
                currencyIds.addAll(OrgHelper.getIdList(coll));
            }
        }
        return currencyIds;
    }

    protected List<Long> getAcctIds(QFilter filter) {
        List<Long> acctIds = new ArrayList<>(10);
        if (filter != null) {
            processFilterProp(filter);
            DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{filter});
            if (coll.size() > 0) {
                acctIds.addAll(OrgHelper.getIdList(coll));
            }
        }
        return acctIds;
    }

    protected List<Long> getPeriodIds(QFilter filter) {
        List<Long> periodIds = new ArrayList<>(10);
        if (filter != null) {
            processFilterProp(filter);
            DynamicObjectCollection coll = QueryServiceHelper.query("bd_period", "id", new QFilter[]{filter});
            if (coll.size() > 0) {
                periodIds.addAll(OrgHelper.getIdList(coll));
            }
        }
        return periodIds;
    }

    /**
     * 处理过滤条件openorg.xxx转为xxx
     *
     * @param filter
     */
    private void processFilterProp(QFilter filter) {
        // Strips everything up to the first dot, so openorg.number becomes number and a.b.c
        // becomes b.c; a property with no dot, such as org, becomes id. Nested filters are
        // rewritten the same way, recursively.
        String property = filter.getProperty();
        String[] parts = property.split("\\.");
        if (parts.length == 1) {
            filter.setProperty("id");
        } else {
            int dotIndex = property.indexOf(".");
            String subProperty = property.substring(dotIndex + 1);
            filter.setProperty(subProperty);
        }
        List<QFilter.QFilterNest> filterNests = filter.getNests(true);
        for (QFilter.QFilterNest filterNest : filterNests) {
            QFilter filterInner = filterNest.getFilter();
            processFilterProp(filterInner);
        }
    }

    private void parseDateBeginAndEnd() {
        // A missing value, or one whose text is EMPTY, leaves both dates unset; only on the
        // cas_bankvccheck entity does this throw a business exception asking for a date.
        if (null == dateFilter || null == dateFilter.getValue() || "EMPTY".equalsIgnoreCase(dateFilter.getValue().toString())) {
            if (null != this.getEntityType() && "cas_bankvccheck".equalsIgnoreCase(this.getEntityType().getName())) {
                throw new KDBizException(ResManager.loadKDString("请选择过滤日期！", "BeforeQueryListDataProvider_0", "fi-cas-formplugin", new Object[0]));
            }
            return;
        }
        // Only >= fills the begin; every other comparison is treated as an end bound, so one date
        // filter sets at most one of the two fields.
        if (">=".equals(dateFilter.getCP())) {
            dateFilterBegin = (Date) dateFilter.getValue();
        } else {
            dateFilterEnd = DateUtils.getNextSeconds((Date) dateFilter.getValue(), -1);
        }
    }

    /**
     * @Description: 子类调用该方法设置类名
     */
    protected void setClazzName(String clazzName) {
        this.clazzName = clazzName;
    }

    /**
     * 需要动态处理的过滤字段
     */
    protected String[] getDynamicFields() {
        return new String[0];
    }

    /**
     * 是否包含动态过滤字段
     */
    protected boolean isDynamicFilter() {
        // Only top-level filters are checked, by exact property match; getDynamicFields is empty
        // by default, so this returns false unless a subclass overrides that method.
        List<QFilter> qFilters = this.getQFilters();
        if (qFilters.size() == 0) {
            return false;
        }
        String[] fields = getDynamicFields();
        if (fields.length == 0) {
            return false;
        }
        for (String field : fields) {
            List<QFilter> filters = qFilters.stream().filter(o -> o.getProperty().equals(field)).collect(Collectors.toList());
            if (filters.size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matching top-level filters are moved into deletedFilters and removed from the live query.
     * backFilters appends them at the end, so calling the two methods as a pair restores the
     * conditions but not their original order.
     */
    protected void deleteQFilters() {
        List<QFilter> qFilters = this.getQFilters();
        if (qFilters.size() == 0) {
            return;
        }
        String[] fields = getDynamicFields();
        if (fields.length == 0) {
            return;
        }
        for (String field : fields) {
            List<QFilter> filters = qFilters.stream().filter(o -> o.getProperty().equals(field)).collect(Collectors.toList());
            if (filters.size() > 0) {
                deletedFilters.addAll(filters);
                //移除原有的过滤条件
                qFilters.removeIf(o -> o.getProperty().equals(field));
            }
        }
        logger.info("Before query deleteQFilters:{}", this.getQFilters());
    }

    protected void backFilters() {
        if (deletedFilters.size() == 0) {
            return;
        }
        //恢复已移除的数据字段的条件至过滤条件中
        this.getQFilters().addAll(deletedFilters);
        logger.info("Before query backFilters:{}", this.getQFilters());
    }

}
