/*
 * All steps come from the parent, and this two-argument constructor is the one BeanFactory matches
 * for a TaskContext and TaskResult.
 */
package kd.fi.dcm.business.task.impl;

import kd.fi.dcm.business.task.standard.AbstractRecordUpdateService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;

/**
 * 催收档案源单金额更新
 */
public class RecordUpdateServiceImpl extends AbstractRecordUpdateService {

    public RecordUpdateServiceImpl(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }
}
