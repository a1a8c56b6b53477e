/*
 * Scheduled entry point that reopens closed source entries of collection records. It builds the
 * reopen service with a fresh context and result, runs it, and turns a reported failure into an
 * exception for the scheduler.
 */
package kd.fi.dcm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.dcm.business.task.impl.RecordUnColseServiceImpl;
import kd.fi.dcm.common.dev.BeanFactory;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;

/**
 * 调度任务：催收档案源单明细反关闭
 */
public class RecordUnCloseTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        TaskResult taskResult = new TaskResult();
        BeanFactory.getBean(RecordUnColseServiceImpl.class, new Object[] {new TaskContext(), taskResult}).execute();
        // The request context and the parameter map are not read. A result of FALSE or of null
        // both count as failure.
        if (!Boolean.TRUE.equals(taskResult.getAllSuccess())) {
            throw new KDBizException(ResManager.loadKDString("催收管理：催收档案源单明细反关闭未全部成功,请查看日志", "RecordUnCloseTask_0",
                "fi-dcm-business"));
        }
    }
}
