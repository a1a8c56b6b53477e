/*
 * Refreshes the source amount and overdue amount stored on collection record source entries by
 * reading them again from the source business bills, using the BOTP conversion rules' field
 * mappings. A run has three steps in order: initializeTaskArgs, matchSrcData, then
 * updateCollRecords. The first step loads the records, groups them by conversion rule and keys
 * them by source bill and entry ID; it also turns each rule's mappings for e_srcamount and
 * e_srcoveramount into select expressions aliased f0 and f1. Matching queries the source bills for
 * each rule and copies the fetched amounts onto the matching records. The last step writes the
 * entries in one batch inside a new transaction and saves the records, and every step passes its
 * results through the shared recordUpdateDo.
 */
package kd.fi.dcm.business.task.standard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.fi.dcm.common.task.AbstractTaskService;
import kd.fi.dcm.common.task.TaskContext;
import kd.fi.dcm.common.task.TaskResult;
import kd.fi.dcm.common.task.model.RecordUpdateDo;
import kd.fi.dcm.common.util.CollectionUtils;
import kd.fi.dcm.common.util.StringUtils;

public abstract class AbstractRecordUpdateService extends AbstractTaskService {

    /**
     * Holds every intermediate result passed between steps, plus caches of rules, field mappings
     * and entity metadata; the caches persist for the life of the service, so a later run skips
     * rules and entities already loaded.
     */
    protected RecordUpdateDo recordUpdateDo = new RecordUpdateDo();

    public AbstractRecordUpdateService(TaskContext taskContext,
        TaskResult taskResult) {
        super(taskContext, taskResult);
    }

    /**
     * The order is required: matching reads the rule groupings and field mappings built during
     * initialization, and the update writes only what matching queued.
     */
    public void executeByManual() {
        initializeTaskArgs();
        matchSrcData();
        updateCollRecords();
    }

    /**
     * Record data must load before BOTP rules, because initBotpRuleData only loads rules for the
     * source entity names that initCollRecordData collects.
     */
    public void initializeTaskArgs() {
        // 清空上次执行待更新的档案
        recordUpdateDo.getUpdateRecordBills().clear();
        // 同步源单信息
        getSrcBillEntity();
        //初始化催收档案数据
        initCollRecordData();
        //初始化botp规则信息
        initBotpRuleData();
    }

    /**
     * 更新催收档案
     */
    protected void updateCollRecords() {

        // When nothing was matched, no transaction is opened and nothing is saved.
        if(CollectionUtils.isEmpty(recordUpdateDo.getUpdateRecordBills())){
            return;
        }
        // requiresNew gives the SQL update and the record save their own transaction, so they
        // commit or roll back together.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // This must run before the save because it sets the record IDs that
                // invokeRecordSave receives.
                updateDBDate();
                // 执行保存
                invokeRecordSave(recordUpdateDo.getRecordIds());
            } catch (Exception ex) {
                // Marking rollback before rethrowing makes closing the handle undo the batch
                // update when the save fails.
                h.markRollback();
                throw ex;
            }
        }
    }

    private void updateDBDate() {
        String upadateSql =
            "UPDATE t_dcm_collrecordsrcentry SET fsrcamount=?,fsrcoveramount=?  WHERE fentryid = ?";
        List<Object[]> params = new ArrayList<>(1);
        Set<Long> recordIds = new HashSet<>(1);
        // A bill without an entryId adds neither a parameter row nor its record ID.
        for (DynamicObject bill : recordUpdateDo.getUpdateRecordBills()) {
            Long entryId = bill.getLong("entryId");
            if (entryId != null) {
                params.add(new Object[] {bill.getBigDecimal("srcAmount"), bill.getBigDecimal("srcOverAmount"), entryId});
                // The set removes duplicates, so a record with several updated entries appears
                // once.
                recordIds.add(bill.getLong("id"));
            }
        }
        // When no bill had an entry ID, no SQL runs and recordIds keeps its previous value.
        if(CollectionUtils.isEmpty(params)){
            return;
        }
        // A null result is treated as failure; otherwise the logged count is the sum of the
        // affected-row counts of all parameter rows.
        int[] res = DB.executeBatch(DBRoute.of("fi"), upadateSql, params);
        if (res == null) {
            //更新[失败],单据ID[%s]
            String msg = String.format(
                ResManager.loadKDString("催收管理：催收档案.源单明细更新[失败],单据ID[%s]", "RecordUpdateHelper_0", "fi-dcm-common"), recordIds);
            printErrorLog(msg);
        } else {
            //更新[成功],成功处理[%s]张单据
            String msg =
                String.format(ResManager.loadKDString("催收管理：催收档案.源单明细更新[成功],成功处理[%s]张单据", "RecordUpdateHelper_1",
                    "fi-dcm-common"), Arrays.stream(res).sum());
            printInfoLog(msg);
        }
        // Set only after the batch, so the save sees just the IDs whose entries were written.
        recordUpdateDo.setRecordIds(recordIds);
    }

    /**
     * 匹配源数据
     */
    protected void matchSrcData() {
        // Empty when initCollRecordData returned early or found no records.
        if (recordUpdateDo.getRuleRecordsMap().isEmpty()) {
            return;
        }
        for (Entry<String, List<DynamicObject>> entry : recordUpdateDo.getRuleRecordsMap().entrySet()) {
            String ruleId = entry.getKey();
            List<DynamicObject> recordBills = entry.getValue();
            if (CollectionUtils.isEmpty(recordBills)) {
                continue;
            }
            // 构建查询条件
            List<QFilter> qFilters = buildQFilter(recordBills);
            // Checked for each rule, so a missing source entity aborts the whole run, with the
            // first rule's ID in the message.
            if (StringUtils.isBlank(taskContext.getSrcBillEntity())) {
                //催收管理：转换路线[%s]催收档案.源单明细.业务单据未指定,请检查BOTP配置！
                String msg = ResManager.loadKDString(
                    "催收管理：转换路线[%s]催收档案.源单明细.业务单据未指定,请检查BOTP配置！", "RecordUpdateHelper_4", "fi-dcm-common",
                    new Object[] {ruleId});
                throw new KDBizException(msg);
            }
            //获取源单信息
            getSrcBill(qFilters, ruleId);
            // The source bill list is replaced for each rule, so an empty result skips only this
            // rule.
            if (CollectionUtils.isEmpty(recordUpdateDo.getSrcBills())) {
                continue;
            }
            //匹配，获取差异数据
            match(ruleId);
        }
    }

    /**
     * 匹配，获取差异数据
     */
    private void match(String ruleId) {

        List<String> srcAmtFields = recordUpdateDo.getRuleFieldMapping().get(ruleId);
        // Empty when the rule maps neither target amount; nothing from this rule is then updated.
        if (CollectionUtils.isEmpty(srcAmtFields)) {
            return;
        }
        // The list is appended in place, so it collects records across all rules of this run.
        List<DynamicObject> updateRecordBills = recordUpdateDo.getUpdateRecordBills();
        for (DynamicObject srcBill : recordUpdateDo.getSrcBills()) {
            // This key has the same form as in initCollRecordData, bill ID + "_" + entry ID.
            // Without an entry entity, getSrcBill selects the constant 0, so bill 1001 gives
            // "1001_0".
            String key = srcBill.getString("id") + "_" + srcBill.getString("entryId");
            DynamicObject recordBill = recordUpdateDo.getRecordBillMap().get(key);
            if (recordBill == null) {
                continue;
            }

            // f0 and f1 are the aliases built in setRuleFieldMappingData: f0 is the source field
            // mapped to e_srcamount and f1 the one mapped to e_srcoveramount. A NULL value (the
            // field is declared by no entity, or the rule maps only the other amount) leaves the
            // record's amount as it is.
            if (srcBill.get("f0") != null
                && recordBill.getBigDecimal("srcAmount").compareTo(srcBill.getBigDecimal("f0")) != 0) {
                recordBill.set("srcAmount", srcBill.getBigDecimal("f0"));
            }

            if (srcBill.get("f1") != null
                && recordBill.getBigDecimal("srcOverAmount").compareTo(srcBill.getBigDecimal("f1")) != 0) {
                recordBill.set("srcOverAmount", srcBill.getBigDecimal("f1"));
            }
            // The record is queued whether or not an amount changed, so every matched record is
            // rewritten.
            updateRecordBills.add(recordBill);

        }
        recordUpdateDo.setUpdateRecordBills(updateRecordBills);
    }

    /**
     * 获取源单信息
     */
    private void getSrcBill(List<QFilter> qFilters, String ruleId) {

        // The select list holds the rule's amount expressions, the bill id, and an entry id
        // aliased entryId.
        List<String> selectField = new ArrayList<>(1);

        List<String> srcAmtFields = recordUpdateDo.getRuleFieldMapping().get(ruleId);
        // A rule that was not loaded has no mapping and selects no amounts; match then skips it.
        if (srcAmtFields != null) {
            selectField.addAll(srcAmtFields);
        }
        selectField.add("id");
        if (StringUtils.isNotBlank(recordUpdateDo.getSrcEntryEntity())) {
            selectField.add(recordUpdateDo.getSrcEntryEntity() + ".id entryId");
        } else {
            // The literal 0 matches the "0" default used when record keys are built.
            selectField.add("0 entryId");
        }
        DynamicObjectCollection srcBills = null;
        ORM orm = ORM.create();
        // The source entity comes from the task context, so every rule queries the same entity.
        try (DataSet ds = orm.queryDataSet(this.getClass().getName(), taskContext.getSrcBillEntity(),
            StringUtils.join(selectField), qFilters.toArray(new QFilter[] {}))) {

            srcBills = orm.toPlainDynamicObjectCollection(ds);
        }

        recordUpdateDo.setSrcBills(srcBills);
    }

    /**
     * 构建查询条件
     */
    private List<QFilter> buildQFilter(List<DynamicObject> recordBills) {
        List<QFilter> qFilters = new ArrayList<>(1);
        // Only the first non-blank srcEntryEntity in the group is used, both here and later in
        // getSrcBill's select.
        String srcEntryEntity = "";
        List<Long> qFilterIdsTmp = new ArrayList<>(1);
        List<Long> qFilterEntryIdsTmp = new ArrayList<>(1);
        for (DynamicObject recordBill : recordBills) {
            //源单明细标识
            if (StringUtils.isBlank(srcEntryEntity)) {
                srcEntryEntity = recordBill.getString("srcEntryEntity");
            }
            //源单明细ID
            if (StringUtils.isNotBlank(recordBill.getString("srcEntryEntity"))) {
                // Entry IDs come only from records that name an entry entity, while bill IDs come
                // from every record.
                qFilterEntryIdsTmp.add(recordBill.getLong("srcEntryId"));
            }
            //源单ID
            qFilterIdsTmp.add(recordBill.getLong("srcBillId"));
        }

        if (StringUtils.isNotBlank(srcEntryEntity) && CollectionUtils.isNotEmpty(qFilterEntryIdsTmp)) {
            // The entry filter and the bill filter are applied together, narrowing the query to
            // the listed bills and, when present, the listed entries.
            qFilters.add(new QFilter(srcEntryEntity + ".id", "in", qFilterEntryIdsTmp));
        }

        if (CollectionUtils.isNotEmpty(qFilterIdsTmp)) {
            qFilters.add(new QFilter("id", "in", qFilterIdsTmp));
        }
        // Stored even when blank, so getSrcBill then falls back to the constant entry ID.
        recordUpdateDo.setSrcEntryEntity(srcEntryEntity);
        return qFilters;
    }

    /**
     * 初始化催收档案数据
     */
    private void initCollRecordData() {

        //获取催收档案信息
        getNeedUpdateRecord();
        // A null result leaves the groupings, key map and entity names unchanged.
        if (recordUpdateDo.getRecordBills() == null) {
            return;
        }

        // The contains check keeps the billEntity values distinct, in first-seen order.
        List<String> srcEntityNames = new ArrayList<>(128);
        Map<String, List<DynamicObject>> ruleRecordsMap = new HashMap<>(1);
        Map<String, DynamicObject> recordBillMap = new HashMap<>(1);
        for (DynamicObject recordBill : recordUpdateDo.getRecordBills()) {
            if (!srcEntityNames.contains(recordBill.getString("billEntity"))) {
                srcEntityNames.add(recordBill.getString("billEntity"));
            }
            // Records are grouped by botpRuleId, and each rule later gets one source query.
            List<DynamicObject> recordBills = ruleRecordsMap.get(recordBill.getString("botpRuleId"));
            if (CollectionUtils.isEmpty(recordBills)) {
                recordBills = new ArrayList<>(1);
            }
            recordBills.add(recordBill);

            ruleRecordsMap.put(recordBill.getString("botpRuleId"), recordBills);

            String entryId = "0";
            // A blank srcEntryId becomes "0", so records for bills without entries key the same
            // way as getSrcBill's constant entryId.
            if (StringUtils.isNotBlank(recordBill.getString("srcEntryId"))) {
                entryId = recordBill.getString("srcEntryId");
            }
            String key = recordBill.getString("srcBillId") + "_" + entryId;
            // A duplicate key overwrites the earlier record, so only the last record per source
            // bill and entry is matched.
            recordBillMap.put(key, recordBill);
        }
        // 回填数据
        recordUpdateDo.setRecordBillMap(recordBillMap);
        recordUpdateDo.setRuleRecordsMap(ruleRecordsMap);
        recordUpdateDo.setSrcEntityNames(srcEntityNames);
    }

    public void getNeedUpdateRecord() {
        DynamicObjectCollection recordBills = null;
        // 筛选条件
        if (Boolean.TRUE.equals(recordUpdateDo.getByManual())) {
            ORM orm = ORM.create();
            // Manual mode loads only the records that own the given source entry IDs.
            try (DataSet ds = orm.queryDataSet(this.getClass().getName(), "dcm_collrecord",
                StringUtils.join(getCollRecordSeleteField()), new QFilter[] {
                    new QFilter("srcentry.id", "in", recordUpdateDo.getUpdateEntryIds())})) {

                recordBills = orm.toPlainDynamicObjectCollection(ds);
            }
        } else {
            //催收档案
            recordBills = getCollRecordBills(2, Boolean.FALSE);
        }
        recordUpdateDo.setRecordBills(recordBills);
    }

    /**
     * 初始化botp规则信息
     */
    private void initBotpRuleData() {

        //加载规则，并缓存获取
        for (String srcEntityName : recordUpdateDo.getSrcEntityNames()) {
            Map<String, List<ConvertRuleElement>> ruleElementsMap = recordUpdateDo.getRuleElementsMap();
            // Rules are loaded once per source entity; a non-empty cached list skips the load.
            if (CollectionUtils.isNotEmpty(ruleElementsMap.get(srcEntityName))) {
                continue;
            }
            List<ConvertRuleElement> convertRuleMetadata = ConvertMetaServiceHelper.loadRules(srcEntityName,
                "dcm_collrecord");
            ruleElementsMap.put(srcEntityName, convertRuleMetadata);
            recordUpdateDo.setRuleElementsMap(ruleElementsMap);
        }
        // Iterates the whole cache, including entities from earlier runs; rules already mapped are
        // skipped inside setRuleFieldMappingData.
        for (Entry<String, List<ConvertRuleElement>> srcEntityNumRulesMap : recordUpdateDo.getRuleElementsMap()
            .entrySet()) {
            String srcEntityNumber = srcEntityNumRulesMap.getKey();
            List<ConvertRuleElement> ruleElements = srcEntityNumRulesMap.getValue();
            for (ConvertRuleElement ruleElement : ruleElements) {
                // 获取字段映射信息[目前只需获取金额]
                setRuleFieldMappingData(srcEntityNumber, ruleElement);
            }
        }
    }

    /**
     * 获取字段映射信息[目前只需获取金额]
     */
    protected void setRuleFieldMappingData(String srcEntityNumber, ConvertRuleElement ruleElement) {

        Map<String, List<String>> ruleFieldMapping = recordUpdateDo.getRuleFieldMapping();
        // A rule with a non-empty mapping is not rebuilt; an empty mapping is rebuilt on the next
        // call.
        if (CollectionUtils.isNotEmpty(ruleFieldMapping.get(ruleElement.getId()))) {
            return;
        }
        List<String> tarFields = new ArrayList<>(1);
        tarFields.add("e_srcamount");
        tarFields.add("e_srcoveramount");

        FieldMapPolicy fieldMapPolicy = ruleElement.getFieldMapPolicy();
        List<String> fieldMapping = new ArrayList<>(1);
        // Index i becomes the alias suffix: e_srcamount maps to f0 and e_srcoveramount to f1. The
        // inner loop stops at the first field map that targets the field, and a target with no
        // field map adds no entry here.
        for (int i = 0; i < tarFields.size(); i++) {
            for (FieldMapItem fieldMap : fieldMapPolicy.getFieldMaps()) {
                if (!tarFields.get(i).equals(fieldMap.getTargetFieldKey())) {
                    continue;
                }
                String fieldEntityNumber = getSrcFieldEntityNumber(srcEntityNumber, fieldMap.getSourceFieldKey());
                if (StringUtils.isBlank(fieldEntityNumber)) {
                    // If no entity declares the source field, "NULL f0" or "NULL f1" keeps the
                    // alias in the select list.
                    fieldMapping.add("NULL f" + i);
                } else {
                    // The field is qualified by its owning entity, so the query can reach fields
                    // that live on entries.
                    fieldMapping.add(fieldEntityNumber + "." + fieldMap.getSourceFieldKey() + " f" + i);
                }
                break;
            }
            if (CollectionUtils.isEmpty(fieldMapping) && fieldMapping.size() == tarFields.size()) {
                break;
            }
        }
        // A rule that maps one target amount only selects the other as NULL, so both aliases exist.
        if (fieldMapping.size() == 1) {
            fieldMapping.add(fieldMapping.get(0).endsWith(" f0") ? "NULL f1" : "NULL f0");
        }
        ruleFieldMapping.put(ruleElement.getId(), fieldMapping);
        recordUpdateDo.setRuleFieldMapping(ruleFieldMapping);
    }

    /**
     * 获取指定字段所在实体标识
     */
    private String getSrcFieldEntityNumber(String srcEntityNumber, String srcFieldKey) {

        // Metadata is cached per source entity, so each entity is fetched only once.
        Map<String, MainEntityType> srcMainEntityType = recordUpdateDo.getSrcMainEntityType();
        MainEntityType mainEntityType = srcMainEntityType.get(srcEntityNumber);
        if (mainEntityType == null) {
            mainEntityType = MetadataServiceHelper.getDataEntityType(srcEntityNumber);
            srcMainEntityType.put(srcEntityNumber, mainEntityType);
            recordUpdateDo.setSrcMainEntityType(srcMainEntityType);
        }
        // Returns the key of the first entity from getAllEntities that declares the field, or null
        // when none does.
        for (Entry<String, EntityType> entityEntry : mainEntityType.getAllEntities().entrySet()) {
            for (Entry<String, IDataEntityProperty> fieldEntry : entityEntry.getValue().getFields().entrySet()) {
                if (fieldEntry.getKey().equals(srcFieldKey)) {
                    return entityEntry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Returns the live shared state object itself, not a copy.
     */
    public RecordUpdateDo getRecordUpdateDo() {
        return recordUpdateDo;
    }
}
