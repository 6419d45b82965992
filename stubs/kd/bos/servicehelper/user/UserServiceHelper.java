// Stand-in for the platform: the current user, read from the request context.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        RequestContext ctx = RequestContext.get();
        return ctx == null ? 0L : ctx.getCurrUserId();
    }
}
