package kd.fi.cas.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 应用缓存：a cache of the application, by region and type.
 */
public class TmcAppCache {

    public static IAppCache get(String appId, String region, String type) {
        // The key joins the parts with dots, e.g. app "cas", region "r", type "t" give "cas.r.t".
        return AppCache.get(appId + "." + region + "." + type);
    }
}
