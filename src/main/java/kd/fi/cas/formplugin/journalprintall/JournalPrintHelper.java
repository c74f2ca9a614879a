/*
 * Works out which print template a form should default to, and keeps the left-tree node ids of a
 * report page in a shared app cache. getDefaultTemplateId tries three sources in turn: the user's
 * saved print setting, then the enabled preferred printing scheme, then the default template in
 * the print template management table. The node cache is keyed by a page id carried as a "pageid"
 * filter item on the report query. setLeftNoteCacheKey must run first to plant that item. After
 * that, cacheLeftNodes writes and getLeftNodesFromCache reads under the same key, and
 * clearLeftNoteCache removes the entry.
 */
package kd.fi.cas.formplugin.journalprintall;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.cas.helper.TmcAppCache;

/**
 * 工具类
 */
public class JournalPrintHelper {

    private static final String CFG_SUFFIX = "_printsetting";
    private static final Log log = LogFactory.getLog(JournalPrintHelper.class);
    /**
     * Shared static cache whose values are strings keyed by report page id, used by every method
     * below.
     */
    public static IAppCache iAppCache = TmcAppCache.get("cas", "printall", "printnotecache");
    public static final String PAGEID = "pageid";

    /**
     * A source counts as missing when ObjectUtils.isEmpty holds, so an empty string also falls
     * through to the next source. When the last lookup finds no row, the result is an empty string
     * rather than null.
     */
    public static Object getDefaultTemplateId(String formId) {
        Object dTemplateId = null;
        Map<String, Object> printSetting = getPrintSetting(formId);
        if (!printSetting.isEmpty()) {
            dTemplateId = printSetting.get("templateid");
        }
        if (ObjectUtils.isEmpty(dTemplateId)) {
            DynamicObject preferenceScheme = getEnableScheme(formId);
            if (preferenceScheme != null) {
                dTemplateId = preferenceScheme.get("defaultprinter");
            }
        }
        if (ObjectUtils.isEmpty(dTemplateId)) {
            dTemplateId = getDefaulttplInManangeTool(formId);
        }
        return dTemplateId;
    }

    /**
     * Reads the current user's config stored under formId plus CFG_SUFFIX and parses its JSON into
     * a map. The user id text must be numeric, because Long.parseLong throws otherwise. Returns an
     * empty map when nothing is saved.
     */
    private static Map<String, Object> getPrintSetting(String formId) {
        Map<String, Object> myPrintSetting = new HashMap<>();
        String configKey = formId + CFG_SUFFIX;
        String userId = RequestContext.get().getUserId();
        String settingData = UserConfigServiceHelper.getSetting(Long.parseLong(userId), configKey);
        if (StringUtils.isNotBlank(settingData)) {
            myPrintSetting = (Map<String, Object>) SerializationUtils.fromJsonString(settingData, Map.class);
        }
        return myPrintSetting;
    }

    /**
     * Only enabled, preferred schemes for this form match. If several match, the one the returned
     * map yields first is used.
     */
    private static DynamicObject getEnableScheme(String formId) {
        DynamicObject scheme = null;
        QFilter[] filters = {new QFilter("billformid", "=", formId), new QFilter("ispreference", "=", true), new QFilter("enable", "=", true)};
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("bos_printingscheme", filters);
        if (!schemes.isEmpty()) {
            Optional<DynamicObject> firstScheme = schemes.values().stream().findFirst();
            if (firstScheme.isPresent()) {
                scheme = firstScheme.get();
            }
        }

        return scheme;
    }

    /**
     * The template id is read through the "printtplid.id" path and cast to String. An empty string
     * means no enabled default template exists for the form.
     */
    private static String getDefaulttplInManangeTool(String formId) {
        String tplId = "";
        QFilter[] qFilters = {new QFilter("billformid", "=", formId), new QFilter("isdefault", "=", true), new QFilter("enable", "=", true)};
        DynamicObject defaultObj = QueryServiceHelper.queryOne("bas_manageprinttpl", "printtplid.id", qFilters);
        if (defaultObj != null) {
            tplId = (String) defaultObj.get("printtplid.id");
        }

        return tplId;
    }

    /**
     * Returns null when the query carries no "pageid" filter item, so callers treat that as "no
     * cache key".
     */
    private static String getLeftNoteCacheKey(ReportQueryParam queryParam) {
        FilterItemInfo pageid = queryParam.getFilter().getFilterItem(PAGEID);
        return pageid == null ? null : pageid.getString();
    }

    /**
     * Joins, each followed by '%', the ids of nodes that have a non-blank parent id, so root nodes
     * are left out. Example: root R, children B and C give "B%C%". A null list stores an empty
     * string.
     */
    public static void cacheLeftNodes(List<TreeNode> nodes, ReportQueryParam queryParam) {
        StringBuilder sb = new StringBuilder();
        if (nodes != null) {
            for (TreeNode node : nodes) {
                if (StringUtils.isNotBlank(node.getParentid())) {
                    sb.append(node.getId()).append('%');
                }
            }
        }
        log.info("=======cacheLeftNodes:{}===", sb.toString());
        String pageId = getLeftNoteCacheKey(queryParam);
        // Without a page id on the query, nothing is written to the cache.
        if (StringUtils.isNotBlank(pageId)) {
            iAppCache.put(pageId, sb.toString());
        }
    }

    public static void setLeftNoteCacheKey(String pageId, ReportQueryParam queryParam) {
        // Drops any earlier pageid item first, so the filter never holds two page ids.
        queryParam.getFilter().getFilterItems().removeIf(filterItemInfo -> PAGEID.equals(filterItemInfo.getPropName()));
        queryParam.getFilter().addFilterItem(PAGEID, pageId);
        // Seeds the cache with the page id itself, so getLeftNodesFromCache returns the page id
        // until cacheLeftNodes overwrites it with the node list.
        iAppCache.put(pageId, pageId);
    }

    /**
     * Returns null when the query has no page id, or when nothing is cached under it.
     */
    public static String getLeftNodesFromCache(ReportQueryParam queryParam) {
        String pageId = getLeftNoteCacheKey(queryParam);
        if (StringUtils.isNotBlank(pageId)) {
            return iAppCache.get(pageId, String.class);
        } else {
            return null;
        }
    }

    public static void clearLeftNoteCache(String pageId) {
        if (StringUtils.isNotBlank(pageId)) {
            iAppCache.remove(pageId);
        }
    }
}
