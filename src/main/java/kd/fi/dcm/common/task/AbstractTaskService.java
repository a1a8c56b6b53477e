/*
 * Base of the record task services: holds the task context and result, runs the three steps in
 * order, and offers the queries and the record save that the services share.
 */
package kd.fi.dcm.common.task;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.StringUtils;

public abstract class AbstractTaskService {

    /**
     * The logger is named after the runtime subclass, so log lines show which service wrote them;
     * printInfoLog and printErrorLog map to INFO and SEVERE.
     */
    private final Logger log = Logger.getLogger(getClass().getName());

    protected TaskContext taskContext;

    /**
     * Shared with the task that created the service, which reads allSuccess after execute returns.
     */
    protected TaskResult taskResult;

    public AbstractTaskService(TaskContext taskContext, TaskResult taskResult) {
        this.taskContext = taskContext;
        this.taskResult = taskResult;
    }

    /**
     * 执行任务
     */
    public void execute() {
        // The three steps run in this order with no checks between them. An exception from any
        // step ends the run before the later ones.
        initializeTaskArgs();
        matchSrcData();
        updateCollRecords();
    }

    public abstract void initializeTaskArgs();

    protected abstract void matchSrcData();

    protected abstract void updateCollRecords();

    /**
     * 同步源单信息：上下文未指定源单实体时，取催收档案源单明细中第一个非空的业务单据
     */
    protected void getSrcBillEntity() {
        // A value already in the context wins, and no query runs.
        if (StringUtils.isNotBlank(taskContext.getSrcBillEntity())) {
            return;
        }
        ORM orm = ORM.create();
        // There is no filter and no ordering, so every record entry is scanned and the first
        // non-blank bill entity in row order is kept. If none is found, the context keeps its
        // blank or null value.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), "dcm_collrecord", "srcentry.billentity billEntity",
            new QFilter[] {})) {
            for (DynamicObject record : orm.toPlainDynamicObjectCollection(ds)) {
                if (StringUtils.isNotBlank(record.getString("billEntity"))) {
                    taskContext.setSrcBillEntity(record.getString("billEntity"));
                    return;
                }
            }
        }
    }

    /**
     * 档案抽取规则：TRUE只取启用的规则，FALSE取全部
     */
    protected void getRecordStrategys(Boolean enableOnly) {
        // A null argument is treated like FALSE and loads all strategies. The rows replace
        // whatever the context held.
        QFilter[] qFilters = Boolean.TRUE.equals(enableOnly) ? new QFilter[] {new QFilter("enable", "=", Boolean.TRUE)}
            : new QFilter[] {};
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), "dcm_recordstrategy",
            "id,billentity.number,closerecordfilterval_tag", qFilters)) {
            taskContext.setRecordStrategys(orm.toPlainDynamicObjectCollection(ds));
        }
    }

    /**
     * 催收档案：档案状态为status且源单明细关闭状态为isClose，每条源单明细一行
     */
    protected DynamicObjectCollection getCollRecordBills(int status, Boolean isClose) {
        ORM orm = ORM.create();
        // One row per source entry, so a record with several entries repeats its id. Aliases such
        // as entryId and srcBillId are the property names that readers of these rows use.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), "dcm_collrecord",
            StringUtils.join(getCollRecordSeleteField()),
            new QFilter[] {new QFilter("status", "=", status), new QFilter("srcentry.isclose", "=", isClose)})) {
            // The conversion runs inside the try, before the data set is closed on return.
            return orm.toPlainDynamicObjectCollection(ds);
        }
    }

    /**
     * 催收档案查询字段
     */
    protected List<String> getCollRecordSeleteField() {
        return Arrays.asList("id", "srcentry.id", "srcentry.id entryId", "srcentry.srcbillid srcBillId",
            "srcentry.srcentryid srcEntryId", "srcentry.srcentryentity srcEntryEntity", "srcentry.billentity billEntity",
            "srcentry.botpruleid botpRuleId", "srcentry.srcamount srcAmount", "srcentry.srcoveramount srcOverAmount",
            "recordstrategy.id recordStrategyId");
    }

    /**
     * 保存催收档案：失败时抛出异常，使调用方的事务回滚
     */
    protected void invokeRecordSave(Set<Long> recordIds) {
        // A null or empty set skips the save operation entirely.
        if (CollectionUtils.isEmpty(recordIds)) {
            return;
        }
        // One save operation covers all ids together, so one failing record fails the whole call.
        OperationResult result = OperationServiceHelper.executeOperate("save", "dcm_collrecord", recordIds.toArray(),
            OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("催收管理：催收档案保存[失败],%s", "AbstractTaskService_0",
                "fi-dcm-common", result.getMessage()));
        }
    }

    protected void printInfoLog(String msg) {
        log.info(msg);
    }

    protected void printErrorLog(String msg) {
        log.severe(msg);
    }
}
