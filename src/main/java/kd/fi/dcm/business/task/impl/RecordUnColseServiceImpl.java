/*
 * Reopen variant of the close service: it loads records in status 2 whose source entries are
 * closed, keeps those whose source bill and entry match a loaded source row, then saves them and
 * refreshes their amounts.
 */
package kd.fi.dcm.business.task.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.dcm.business.task.standard.AbstractRecordIsCloseService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;

/**
 * 催收档案源单明细反关闭：源单满足档案抽取规则反关闭条件的已关闭明细重新打开，并更新其源单金额
 */
public class RecordUnColseServiceImpl extends AbstractRecordIsCloseService {

    public RecordUnColseServiceImpl(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * 催收中且源单明细已关闭的档案
     */
    @Override
    public void getCollRecordBills() {
        recordIsCloseDO.setRecordBills(getCollRecordBills(2, Boolean.TRUE));
    }

    /**
     * 匹配数据：源单ID_源单明细ID与档案一致的加入待反关闭
     */
    @Override
    public void matchSrcBill() {
        for (DynamicObject srcBill : recordIsCloseDO.getSrcBills()) {
            // For example, source bill 1001 with entry 100101 gives "1001_100101", which must
            // equal the key used when recordBillMap was filled. Source rows with no matching
            // record are skipped, and a key met twice adds its record twice.
            String key = srcBill.getString("id") + "_" + srcBill.getString("entryId");
            DynamicObject recordBill = recordIsCloseDO.getRecordBillMap().get(key);
            if (recordBill != null) {
                recordIsCloseDO.getUpdateRecordBills().add(recordBill);
            }
        }
    }

    /**
     * 反关闭后更新源单金额
     */
    @Override
    protected void updateCollRecords() {
        // The amount refresh starts only after the inherited reopen step returns; if that step
        // throws, no refresh runs.
        super.updateCollRecords();
        updateIsCloseRecordDate();
    }
}
