// Stand-in for the host platform's type: who is logged in; the stand-in's runner sets it.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current;
    private final long userId;

    public RequestContext(long userId) {
        this.userId = userId;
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
}
