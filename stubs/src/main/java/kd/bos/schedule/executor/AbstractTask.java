/*
 * Stand-in for the business platform (not the platform): a task that the scheduler runs.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map);
}
