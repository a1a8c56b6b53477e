/*
 * Scheduled entry point that refreshes source amounts on collection records. It builds the update
 * service through BeanFactory with a new TaskContext and TaskResult and runs its steps.
 */
package kd.fi.dcm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.dcm.business.task.impl.RecordUpdateServiceImpl;
import kd.fi.dcm.common.dev.BeanFactory;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;

/**
 * 调度任务：更新催收档案源单金额
 */
public class RecordUpdateTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        TaskResult taskResult = new TaskResult();
        BeanFactory.getBean(RecordUpdateServiceImpl.class, new Object[] {new TaskContext(), taskResult}).execute();
        // Exceptions from the service pass through unchanged; this check covers steps that only
        // mark failure in the result, where null counts like FALSE.
        if (!Boolean.TRUE.equals(taskResult.getAllSuccess())) {
            throw new KDBizException(ResManager.loadKDString("催收管理：催收档案源单金额更新未全部成功,请查看日志", "RecordUpdateTask_0",
                "fi-dcm-business"));
        }
    }
}
