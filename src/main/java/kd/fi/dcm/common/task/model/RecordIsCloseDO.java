/*
 * Working state of one close or reopen run, handed between the loading, matching and saving steps.
 * Loaded record rows are indexed by source key and grouped by strategy, and source rows are then
 * matched against that index. Matches collect in updateRecordBills before their ids are saved.
 * recordBillMap and recordStgyCloseFilter start empty, while the grouping, the row collections and
 * the ids stay null until a step sets them.
 */
package kd.fi.dcm.common.task.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * 催收档案源单明细关闭/反关闭：各步骤间传递的数据
 */
public class RecordIsCloseDO {

    /** 目标关闭状态 */
    private boolean close;

    /**
     * Rows from the record query, one per source entry; null until set.
     */
    private DynamicObjectCollection recordBills;

    /** 源单ID_源单明细ID -> 催收档案 */
    private Map<String, DynamicObject> recordBillMap = new HashMap<>();

    /** 档案抽取规则ID -> 催收档案 */
    private Map<Long, List<DynamicObject>> groupRecordBills;

    /** 档案抽取规则ID -> 反关闭过滤条件 */
    private Map<Long, QFilter> recordStgyCloseFilter = new HashMap<>();

    private String srcEntryEntity;

    private DynamicObjectCollection srcBills;

    /**
     * The list object is never replaced; matching only adds to it.
     */
    private final List<DynamicObject> updateRecordBills = new ArrayList<>();

    /**
     * Ids of the records to save; a null or empty set given to invokeRecordSave skips the save.
     */
    private Set<Long> recordIds;

    public boolean isClose() {
        return close;
    }

    public DynamicObjectCollection getRecordBills() {
        return recordBills;
    }

    public void setRecordBills(DynamicObjectCollection recordBills) {
        this.recordBills = recordBills;
    }

    public Map<String, DynamicObject> getRecordBillMap() {
        return recordBillMap;
    }

    public void setRecordBillMap(Map<String, DynamicObject> recordBillMap) {
        this.recordBillMap = recordBillMap;
    }

    public Map<Long, List<DynamicObject>> getGroupRecordBills() {
        return groupRecordBills;
    }

    public void setGroupRecordBills(Map<Long, List<DynamicObject>> groupRecordBills) {
        this.groupRecordBills = groupRecordBills;
    }

    public Map<Long, QFilter> getRecordStgyCloseFilter() {
        return recordStgyCloseFilter;
    }

    public void setRecordStgyCloseFilter(Map<Long, QFilter> recordStgyCloseFilter) {
        this.recordStgyCloseFilter = recordStgyCloseFilter;
    }

    public String getSrcEntryEntity() {
        return srcEntryEntity;
    }

    public void setSrcEntryEntity(String srcEntryEntity) {
        this.srcEntryEntity = srcEntryEntity;
    }

    public DynamicObjectCollection getSrcBills() {
        return srcBills;
    }

    public void setSrcBills(DynamicObjectCollection srcBills) {
        this.srcBills = srcBills;
    }

    public List<DynamicObject> getUpdateRecordBills() {
        return updateRecordBills;
    }

    public Set<Long> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(Set<Long> recordIds) {
        this.recordIds = recordIds;
    }
}
