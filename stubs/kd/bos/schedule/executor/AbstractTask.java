// Stand-in for the platform: a scheduled task, run by the scheduler with the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException;
}
