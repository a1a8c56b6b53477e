/*
 * Sets or clears the closed flag on the source-entry rows of collection records, grouped by the
 * record strategy that extracted them. initializeTaskArgs loads the strategies, builds one close
 * filter per strategy, loads the records and groups them; matchSrcData then walks each group,
 * queries the matching source bills and hands them to the subclass's matchSrcBill;
 * updateCollRecords finally writes the flag and saves the records. All steps share state through
 * recordIsCloseDO and the recordStrategyId field, so they must run in that order.
 */
package kd.fi.dcm.business.task.standard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.dcm.business.task.impl.RecordUpdateServiceImpl;
import kd.fi.dcm.common.dev.BeanFactory;
import kd.fi.dcm.common.task.AbstractTaskService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.task.model.RecordIsCloseDO;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.ConditionUtils;
import kd.fi.dcm.common.util.EmptyUtils;
import kd.fi.dcm.common.util.StringUtils;

public abstract class AbstractRecordIsCloseService extends AbstractTaskService {

    /**
     * Carries data between steps: loaded records, their groups and key map, per-strategy filters,
     * queried source bills, the bills to update and the affected record ids.
     */
    protected RecordIsCloseDO recordIsCloseDO = new RecordIsCloseDO();

    public AbstractRecordIsCloseService(TaskContext taskContext, TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * Order matters: initRecordStgyCloseFilter iterates the strategies loaded just before it, and
     * initCollRecordData's grouping is what matchSrcData later walks.
     */
    @Override
    public void initializeTaskArgs(){
        // 清空上次执行的档案分组与待更新档案
        recordIsCloseDO.setGroupRecordBills(null);
        recordIsCloseDO.getUpdateRecordBills().clear();
        //源单明细标识
        getSrcBillEntity();
        //档案规则
        getRecordStrategys(Boolean.FALSE);
        //档案规则反关闭条件
        initRecordStgyCloseFilter();
        //档案数据
        initCollRecordData();
    }

    /**
     * Current strategy of the group being processed; matchSrcData sets it and buildQFilter reads
     * it to pick the close filter, so it is only meaningful inside that loop.
     */
    protected Long recordStrategyId = 0L;

    /**
     * @description 匹配源单据明细
     */
    protected void matchSrcData() {
        if (EmptyUtils.isEmpty(recordIsCloseDO.getGroupRecordBills())){
            return;
        }

        for (Map.Entry<Long,List<DynamicObject>> entry : recordIsCloseDO.getGroupRecordBills().entrySet()){
            // Must be assigned before buildQFilter, which looks up the strategy's close filter by
            // this field.
            recordStrategyId = entry.getKey();
            List<DynamicObject> recordBills = entry.getValue();

            // 生成过滤条件
            List<QFilter> qFilters = buildQFilter(recordBills);
            // 档案抽取规则未设置范围,不执行
            if (CollectionUtils.isEmpty(qFilters)) {
                String msg = String.format(ResManager.loadKDString("档案抽取规则[%s]未设置反条件,请检查配置！",
                        "RecordUnColseServiceImpl_0", "fi-dcm-business", new Object[0]), recordStrategyId);
                printErrorLog(msg);
                taskResult.setAllSuccess(Boolean.FALSE);
                continue;
            }
            // buildQFilter copies the first non-blank billEntity of the group into the context, so
            // blank here means no record in the group named a source bill entity.
            if (StringUtils.isBlank(taskContext.getSrcBillEntity())){
                String msg = String.format(ResManager.loadKDString("档案抽取规则[%s]下所有催收档案.源单明细.业务单据未指定,请检查BOTP配置！",
                        "RecordUnColseServiceImpl_1", "fi-dcm-business", new Object[0]), recordStrategyId);
                printErrorLog(msg);
                taskResult.setAllSuccess(Boolean.FALSE);
                continue;
            }
            //查源单
            getSrcBill(qFilters);
            //匹配数据
            matchSrcBill();
        }
    }

    /**
     * 匹配数据
     */
    public abstract void matchSrcBill();

    /**
     * @description 更新档案数据
     */
    protected void updateCollRecords() {
        if (CollectionUtils.isEmpty(recordIsCloseDO.getUpdateRecordBills())) {
            return;
        }
        // Runs in its own new transaction; any exception marks it for rollback so the flag update
        // and the record save are undone together, and is then rethrown to the caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //更新反关闭的明细行
                updateDBDate();
                //保存档案
                invokeRecordSave(recordIsCloseDO.getRecordIds());
            } catch (Exception ex) {
                h.markRollback();
                throw ex;
            }
        }
    }

    /**
     * @description 初始化档案数据
     */
    public void initCollRecordData(){
        /*获取档案数据*/
        getCollRecordBills();
        if (CollectionUtils.isEmpty(recordIsCloseDO.getRecordBills())) {
            return;
        }

        // Key is srcBillId plus entry id, e.g. bill 1001 with blank srcEntryId gives "1001_0"; a
        // later record with the same key replaces the earlier one.
        Map<String, DynamicObject> recordBillMap = new HashMap<>(1);
        Map<Long,List<DynamicObject>> grouprecordBills = new HashMap<>(1);

        for (DynamicObject recordBill : recordIsCloseDO.getRecordBills()) {
            String entryId = "0";
            if (StringUtils.isNotBlank(recordBill.getString("srcEntryId"))) {
                entryId = recordBill.getString("srcEntryId");
            }
            String key = recordBill.getString("srcBillId") + "_" + entryId;
            recordBillMap.put(key, recordBill);

            // A strategy seen for the first time gets a new list, so each strategy id maps to all
            // of its records in load order.
            List<DynamicObject> recordBills = grouprecordBills.get(recordBill.getLong("recordStrategyId"));
            if(CollectionUtils.isEmpty(recordBills)){
                recordBills = new ArrayList<>(1);
            }
            recordBills.add(recordBill);
            grouprecordBills.put(recordBill.getLong("recordStrategyId"),recordBills);
        }

        recordIsCloseDO.setRecordBillMap(recordBillMap);
        recordIsCloseDO.setGroupRecordBills(grouprecordBills);
    }

    public abstract void getCollRecordBills();

    /**
     * Collects the srcentry.id of every bill to update into a set, so duplicates collapse, and
     * passes them to RecordUpdateServiceImpl in manual mode.
     */
    public void updateIsCloseRecordDate(){

        if (EmptyUtils.isEmpty(recordIsCloseDO.getUpdateRecordBills())){
            return;
        }

        //获取档案
        Set<Long> recordEntryIds = new HashSet<>(recordIsCloseDO.getUpdateRecordBills().size());
        for (DynamicObject record : recordIsCloseDO.getUpdateRecordBills()){
            recordEntryIds.add(record.getLong("srcentry.id"));
        }
        //更新档案
        RecordUpdateServiceImpl updateService = BeanFactory.getBean(RecordUpdateServiceImpl.class, new Object[] {taskContext, taskResult});
        updateService.getRecordUpdateDo().setByManual(Boolean.TRUE);
        updateService.getRecordUpdateDo().setUpdateEntryIds(recordEntryIds);
        updateService.executeByManual();
    }

    /**
     * @description 初始化档案反关闭过滤条件
     */
    protected void initRecordStgyCloseFilter() {
        ConditionUtils conditionUtils = new ConditionUtils();
        Map<Long, QFilter> recordStgyCloseFilter = new HashMap<>(1);
        // Only strategies with both a bill entity number and a close condition get a filter; the
        // rest are reported as unconfigured by matchSrcData.
        for (DynamicObject recordStrategyBill : taskContext.getRecordStrategys()) {
            if (!StringUtils.isBlank(recordStrategyBill.getString("billentity.number"))
                    && !StringUtils.isBlank(recordStrategyBill.getString("closerecordfilterval_tag"))) {
                QFilter qFilter = conditionUtils.buildQFilter(recordStrategyBill.getString("closerecordfilterval_tag"),
                        recordStrategyBill.getString("billentity.number"));
                recordStgyCloseFilter.put(recordStrategyBill.getLong("id"), qFilter);
            }
        }
        recordIsCloseDO.setRecordStgyCloseFilter(recordStgyCloseFilter);
    }

    protected List<QFilter> buildQFilter(List<DynamicObject> recordBills) {
        List<QFilter> qFilters = new ArrayList<>(1);

        QFilter qFilter = recordIsCloseDO.getRecordStgyCloseFilter().get(recordStrategyId);
        //反关闭过滤条件为空--无需处理
        if(qFilter == null){
            return qFilters;
        }

        String srcEntryEntity = "";
        String srcBillEntity = "";
        List<Long> qFilterIdsTmp = new ArrayList<>(1);
        List<Long> qFilterEntryIdsTmp = new ArrayList<>(1);
        // Entity names come from the first record that has them, so all records in a group are
        // assumed to share one source entity. Example: (bill 5, entry 9, entity "e") and (bill 6,
        // no entity) give id in [5,6] and e.id in [9].
        for (DynamicObject record : recordBills) {
            if (StringUtils.isBlank(srcEntryEntity)) {
                srcEntryEntity = record.getString("srcEntryEntity");
            }
            if (StringUtils.isNotBlank(record.getString("srcEntryEntity"))) {
                qFilterEntryIdsTmp.add(record.getLong("srcEntryId"));
            }

            if (StringUtils.isBlank(srcBillEntity)) {
                srcBillEntity = record.getString("billEntity");
            }
            qFilterIdsTmp.add(record.getLong("srcBillId"));
        }

        //过滤条件
        qFilters.add(qFilter);
        if (StringUtils.isNotBlank(srcEntryEntity) && CollectionUtils.isNotEmpty(qFilterEntryIdsTmp)) {
            qFilters.add(new QFilter(srcEntryEntity + ".id", "in", qFilterEntryIdsTmp));
        }
        if (CollectionUtils.isNotEmpty(qFilterIdsTmp)) {
            qFilters.add(new QFilter("id", "in", qFilterIdsTmp));
        }

        recordIsCloseDO.setSrcEntryEntity(srcEntryEntity);
        // Written into the shared task context, where matchSrcData checks it and getSrcBill
        // queries it.
        taskContext.setSrcBillEntity(srcBillEntity);
        return qFilters;
    }

    /**
     * @description 获取源单据明细行数据
     * @param qFilters
     */
    private void getSrcBill(List<QFilter> qFilters) {
        // Without an entry entity a constant 0 is selected as entryId, matching the "_0" suffix
        // used for header-level records in the record map.
        List<String> selectField = new ArrayList<>(1);
        selectField.add("id");
        if (StringUtils.isNotBlank(recordIsCloseDO.getSrcEntryEntity())) {
            selectField.add(recordIsCloseDO.getSrcEntryEntity() + ".id entryId");
        } else {
            selectField.add("0 entryId");
        }
        DynamicObjectCollection srcBills = null;
        ORM orm = ORM.create();
        // The DataSet is closed by try-with-resources once its rows have been copied into a plain
        // collection.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), taskContext.getSrcBillEntity(), StringUtils.join(selectField),
                qFilters.toArray(new QFilter[0]))) {
            srcBills = orm.toPlainDynamicObjectCollection(ds);
        }
        recordIsCloseDO.setSrcBills(srcBills);
    }

    /**
     * 更新档案源单明细关闭状态
     */
    protected void updateDBDate() {
        //更新反关闭记录
        String updateSql = "UPDATE t_dcm_collrecordsrcentry SET fisclose = " + (recordIsCloseDO.isClose() ? 1 : 0) + " WHERE fentryid = ?";
        // One parameter row per bill's entryId; the SQL sets the flag to 1 when isClose is true,
        // else 0. Bills with a null entryId are skipped and their record id is not collected.
        List<Object[]> params = new ArrayList<>(1);
        Set<Long> recordIds = new HashSet<>(1);
        for (DynamicObject bill : recordIsCloseDO.getUpdateRecordBills()) {
            Long entryId = bill.getLong("entryId");
            if (entryId != null) {
                params.add(new Object[]{entryId});
                recordIds.add(bill.getLong("id"));
            }
        }
        // With nothing to update it returns before recordIds is stored.
        if (CollectionUtils.isEmpty(params)) {
            return;
        }

        // The update goes to the "fi" route.
        final int[] res = DB.executeBatch(DBRoute.of("fi"),updateSql, params);
        // A null result logs a failure with the record ids; otherwise the sum of the batch result
        // is logged as the processed count.
        if (res == null){
            String msg = String.format(ResManager.loadKDString("催收档案.源单明细反关闭[修改反关闭状态失败],单据ID[%s]", "RecordUnColseServiceImpl_2", "fi-dcm-business", new Object[0]), recordIds);
            printErrorLog(msg);
        }else {
            String msg = String.format(ResManager.loadKDString("催收档案.源单明细反关闭[修改反关闭状态成功],成功处理[%s]张单据", "RecordUnColseServiceImpl_3", "fi-dcm-business", new Object[0]), Arrays.stream(res).sum());
            printInfoLog(msg);
        }
        // Stored whatever the batch returned, for invokeRecordSave in updateCollRecords.
        recordIsCloseDO.setRecordIds(recordIds);
    }

    /**
     * Gives callers and subclasses direct access to the shared state, not a copy.
     */
    public RecordIsCloseDO getRecordIsCloseDO() {
        return recordIsCloseDO;
    }
}
