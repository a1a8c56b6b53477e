/*
 * Mutable holder shared by one task's services. getSrcBillEntity fills the source entity only when
 * it is blank, and getRecordStrategys replaces the strategy rows; both start as null.
 */
package kd.fi.dcm.common.task;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 任务上下文：源单实体标识与档案抽取规则，在一次任务的各服务间共享
 */
public class TaskContext {

    private String srcBillEntity;

    private DynamicObjectCollection recordStrategys;

    public String getSrcBillEntity() {
        return srcBillEntity;
    }

    public void setSrcBillEntity(String srcBillEntity) {
        this.srcBillEntity = srcBillEntity;
    }

    public DynamicObjectCollection getRecordStrategys() {
        return recordStrategys;
    }

    public void setRecordStrategys(DynamicObjectCollection recordStrategys) {
        this.recordStrategys = recordStrategys;
    }
}
