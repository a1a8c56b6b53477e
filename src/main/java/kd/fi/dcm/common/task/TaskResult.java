/*
 * Starts at TRUE; the scheduled tasks treat anything but TRUE, including null, as failure.
 */
package kd.fi.dcm.common.task;

/**
 * 任务执行结果：任一步骤失败时置为FALSE
 */
public class TaskResult {

    private Boolean allSuccess = Boolean.TRUE;

    public Boolean getAllSuccess() {
        return allSuccess;
    }

    public void setAllSuccess(Boolean allSuccess) {
        this.allSuccess = allSuccess;
    }
}
