// Stand-in for the host platform's type: which list page the data being read belongs to.
package kd.bos.list.query;

public class PageRowCacheUtils {
    private static final ThreadLocal<String> PAGE_ID = new ThreadLocal<>();

    /** The page id of the list whose data is being read. */
    public static String getPageId() {
        return PAGE_ID.get();
    }

    /** The list sets its page id while it reads its data. */
    public static void setPageId(String pageId) {
        PAGE_ID.set(pageId);
    }
}
