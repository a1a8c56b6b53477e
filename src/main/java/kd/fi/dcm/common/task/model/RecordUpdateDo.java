/*
 * Working state of one amount-update run, shared by its steps. Record rows are grouped by
 * conversion rule id and indexed by the source bill and entry key. Further maps tie source entity
 * names to their conversion rules and entity types, and rule ids to the amount fields to query.
 * Matching records collect in updateRecordBills for saving by id, and byManual with updateEntryIds
 * limits a run to chosen entries. The maps and lists start empty, and each setter can replace
 * them, including with null.
 */
package kd.fi.dcm.common.task.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;

/**
 * 催收档案源单金额更新：各步骤间传递的数据
 */
public class RecordUpdateDo {

    /** 手工执行，只更新updateEntryIds指定的源单明细 */
    private Boolean byManual;

    /**
     * Entries to update when byManual is TRUE; null until set. The manual test passes {13}, and
     * only record entry 13 changes.
     */
    private Set<Long> updateEntryIds;

    /**
     * Record rows loaded for the run; null until set.
     */
    private DynamicObjectCollection recordBills;

    /** 转换规则ID -> 催收档案 */
    private Map<String, List<DynamicObject>> ruleRecordsMap = new HashMap<>();

    /** 源单ID_源单明细ID -> 催收档案 */
    private Map<String, DynamicObject> recordBillMap = new HashMap<>();

    /**
     * Source entity names for the run; starts empty.
     */
    private List<String> srcEntityNames = new ArrayList<>();

    /** 源单实体 -> 转换规则 */
    private Map<String, List<ConvertRuleElement>> ruleElementsMap = new HashMap<>();

    /** 转换规则ID -> 金额查询字段 */
    private Map<String, List<String>> ruleFieldMapping = new HashMap<>();

    /**
     * Entity name to main entity type; starts empty.
     */
    private Map<String, MainEntityType> srcMainEntityType = new HashMap<>();

    private String srcEntryEntity;

    /**
     * Source rows for matching; null until set, like srcEntryEntity above.
     */
    private DynamicObjectCollection srcBills;

    /**
     * Records chosen for saving; starts empty and, unlike in the close variant, can be replaced
     * through its setter.
     */
    private List<DynamicObject> updateRecordBills = new ArrayList<>();

    /**
     * Ids of records to save; null until set.
     */
    private Set<Long> recordIds;

    /**
     * Boxed, so it may be null as well as TRUE or FALSE.
     */
    public Boolean getByManual() {
        return byManual;
    }

    public void setByManual(Boolean byManual) {
        this.byManual = byManual;
    }

    public Set<Long> getUpdateEntryIds() {
        return updateEntryIds;
    }

    public void setUpdateEntryIds(Set<Long> updateEntryIds) {
        this.updateEntryIds = updateEntryIds;
    }

    public DynamicObjectCollection getRecordBills() {
        return recordBills;
    }

    public void setRecordBills(DynamicObjectCollection recordBills) {
        this.recordBills = recordBills;
    }

    public Map<String, List<DynamicObject>> getRuleRecordsMap() {
        return ruleRecordsMap;
    }

    public void setRuleRecordsMap(Map<String, List<DynamicObject>> ruleRecordsMap) {
        this.ruleRecordsMap = ruleRecordsMap;
    }

    public Map<String, DynamicObject> getRecordBillMap() {
        return recordBillMap;
    }

    public void setRecordBillMap(Map<String, DynamicObject> recordBillMap) {
        this.recordBillMap = recordBillMap;
    }

    public List<String> getSrcEntityNames() {
        return srcEntityNames;
    }

    public void setSrcEntityNames(List<String> srcEntityNames) {
        this.srcEntityNames = srcEntityNames;
    }

    public Map<String, List<ConvertRuleElement>> getRuleElementsMap() {
        return ruleElementsMap;
    }

    public void setRuleElementsMap(Map<String, List<ConvertRuleElement>> ruleElementsMap) {
        this.ruleElementsMap = ruleElementsMap;
    }

    public Map<String, List<String>> getRuleFieldMapping() {
        return ruleFieldMapping;
    }

    public void setRuleFieldMapping(Map<String, List<String>> ruleFieldMapping) {
        this.ruleFieldMapping = ruleFieldMapping;
    }

    public Map<String, MainEntityType> getSrcMainEntityType() {
        return srcMainEntityType;
    }

    public void setSrcMainEntityType(Map<String, MainEntityType> srcMainEntityType) {
        this.srcMainEntityType = srcMainEntityType;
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

    public void setUpdateRecordBills(List<DynamicObject> updateRecordBills) {
        this.updateRecordBills = updateRecordBills;
    }

    public Set<Long> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(Set<Long> recordIds) {
        this.recordIds = recordIds;
    }
}
