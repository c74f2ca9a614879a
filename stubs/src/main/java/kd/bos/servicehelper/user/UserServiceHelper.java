// Stand-in for the host platform's type: the users; the current one is the one logged in.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
