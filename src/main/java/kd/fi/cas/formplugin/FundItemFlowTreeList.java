/*
 * Keeps the tree of the cas_fundflowitem list in step with the use-org and enable common filters.
 * The chosen org and enable value are stored in the page cache, and getCachedOrgAndEnableFilter
 * turns them back into QFilters; an "org" custom parameter overrides the cached org.
 * filterContainerInit seeds the cache from the filter defaults and a search click updates it.
 * refreshNode replaces the tree filter with the cached filters, or, if there are none, with the
 * list's own filters rebuilt without their isleaf conditions.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 资金流向项树形列表
 *
 */
public class FundItemFlowTreeList extends AbstractTreeListPlugin {
	public static final String ISLEAF = "isleaf";
	public static final String ENABLE = "enable";
	public static final String ENTITY_NAME = "cas_fundflowitem";
	/**
	 * These page-cache keys carry the chosen org and enable value between the filter events and
	 * refreshNode.
	 */
	public static final String ORG_CACHE = "_org_cache_";
	public static final String ENABLE_CACHE = "_enable_cache_";

	@Override
	public void filterContainerInit(FilterContainerInitArgs e) {
		super.filterContainerInit(e);
		List<FilterColumn> list = e.getFilterContainerInitEvent().getCommonFilterColumns();
		Long orgId = null;
		String enable = null;
		if (!CollectionUtils.isEmpty(list)) {
			for (FilterColumn col : list) {
				String fieldName = col.getFieldName();
				// Columns without defaults are skipped, and only the first default value of a
				// column is used.
				if (CollectionUtils.isEmpty(col.getDefaultValues()))
					continue;
				// 取常用过滤中使用组织和启用状态的默认值
				Object defVal = col.getDefaultValues().get(0);
				if ("useorg.id".equals(fieldName)) {
					orgId = Long.valueOf(defVal.toString());
				} else if (ENABLE.equals(fieldName)) {
					enable = (String) defVal;
				}
			}
		}
		List<QFilter> cachedFilter = getCachedOrgAndEnableFilter();
		// The cache is seeded only when it yields no filter at all, so a later init keeps the
		// user's last search.
		if (CollectionUtils.isEmpty(cachedFilter)) {
			cacheOrgAndEnableFilter(orgId, enable);
			cachedFilter = getCachedOrgAndEnableFilter();
			ITreeModel treeModel = getTreeModel();
			if (treeModel != null) {
				List<QFilter> filter = treeModel.getTreeFilter();
				filter.clear();
				filter.addAll(cachedFilter);
			}
			getTreeListView().refreshTreeView();
		}

	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String key = e.getItemKey();
		if ("tblrefresh".equals(key))
			getTreeListView().refreshTreeView();
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		getTreeListView().focusRootNode();
		Map<String, List<Object>> currentCommonFilters = args.getSearchClickEvent().getCurrentCommonFilter();
		if ((currentCommonFilters == null) || (currentCommonFilters.isEmpty()))
			return;
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> fastlist = filterValues.get("fastfilter");
		Long orgId = (Long) args.getSearchClickEvent().getFilterValue("useorg.id");
		String enable = (String) args.getSearchClickEvent().getFilterValue("enable");
		// The cache changes only when the search has a use org and no fast-filter entry; otherwise
		// the previous org and enable stay cached.
		if ((orgId != null) && ((fastlist == null) || (fastlist.isEmpty()))) {
			cacheOrgAndEnableFilter(orgId, enable);
			getTreeListView().refreshTreeView();
		}
	}

	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		List<QFilter> cachedOrgAndEnableFilter = getCachedOrgAndEnableFilter();
		ITreeModel treeModel = getTreeModel();
		List<QFilter> list = treeModel.getTreeFilter();
		if (!(CollectionUtils.isEmpty(cachedOrgAndEnableFilter))) {
			list.clear();
			list.addAll(cachedOrgAndEnableFilter);
		} else {
			list.clear();
			List<QFilter> qs = ((ListShowParameter) getView().getFormShowParameter()).getListFilterParameter()
					.getQFilters();
			qs.forEach(q -> {
				// Filters on other properties are copied unchanged, and an isleaf filter without
				// nested conditions is dropped.
				if (!(q.getProperty().equals(ISLEAF))) {
					list.add(q);
				} else if (!(CollectionUtils.isEmpty(q.getNests(false)))) {
					List<QFilter.QFilterNest> nests = q.getNests(true);
					QFilter nestFilter = null;
					// Nests are folded left to right onto the first one; for example, nests A, and
					// B, or C become (A and B) or C.
					for (int i = 0; i < nests.size(); ++i) {
						QFilter.QFilterNest nest = nests.get(i);
						if (i == 0) {
							nestFilter = nest.getFilter();
						} else if (nest.isAnd()) {
							nestFilter.and(nest.getFilter());
						} else {
							nestFilter.or(nest.getFilter());
						}

					}

					list.add(nestFilter);
				}

			});

		}

		if (treeModel instanceof TreeListModel) {
			TreeListModel treeListModel = (TreeListModel) treeModel;
			HashMap<String, Object> orderMap = new HashMap<>(2);
			// Tree nodes are loaded in ascending number order.
			orderMap.put("order", "number asc");
			treeListModel.setQueryParas(orderMap);
		}
	}

	/**
	 * A null orgId keeps the previously cached org, while enable is always overwritten, even with
	 * null.
	 */
	private void cacheOrgAndEnableFilter(Long orgId, String enable) {
		if (orgId != null) {
			getPageCache().put(ORG_CACHE, orgId.toString());
		}
		getPageCache().put(ENABLE_CACHE, enable);
	}

	private List<QFilter> getCachedOrgAndEnableFilter() {
		List<QFilter> filterList = new ArrayList<QFilter>();
		String orgId = getPageCache().get(ORG_CACHE);
		String enable = getPageCache().get(ENABLE_CACHE);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		if ((customParams != null) && (customParams.containsKey("org"))) {
			// When present, the org custom parameter wins over the cached org.
			orgId = String.valueOf(customParams.get("org"));
		}
		if (orgId != null) {
			// The org condition comes from BaseDataServiceHelper's base-data filter for this
			// entity rather than from a plain equality on the org field.
			filterList.add(BaseDataServiceHelper.getBaseDataFilter(ENTITY_NAME, Long.valueOf(orgId)));
		}
		// Both null and the text "null" mean that no enable condition is added.
		if ((enable != null) && (!("null".equals(enable)))) {
			filterList.add(new QFilter(ENABLE, "=", enable));
		}
		return filterList;
	}
}
