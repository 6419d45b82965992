// Stand-in for the platform: runs a task once on a new thread that carries the caller's request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final Log logger = LogFactory.getLog(ThreadPools.class);

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        final RequestContext ctx = RequestContext.get();
        Thread t = new Thread(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (Throwable e) {
                logger.error("task " + name + " failed", e);
            } finally {
                RequestContext.set(null);
            }
        }, name);
        t.start();
    }
}
