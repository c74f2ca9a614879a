// Stand-in for the host platform's type: who is logged in, and in which org; the stand-in's runner sets it.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current;
    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    /** The user's language. */
    public String getLang() {
        return "zh_CN";
    }

    public long getOrgId() {
        return orgId;
    }
}
