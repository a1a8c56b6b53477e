/*
 * Stand-in for the business platform (not the platform): conversion rules, stored in
 * t_botp_convertrule and its entry fieldmap (schema botp.sql) and read through the ORM.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class ConvertMetaServiceHelper {

    private ConvertMetaServiceHelper() {
    }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        Map<String, ConvertRuleElement> rules = new LinkedHashMap<>();
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(ConvertMetaServiceHelper.class.getName(), "botp_convertrule",
            "id, fieldmap.sourcefield sourceField, fieldmap.targetfield targetField", new QFilter[] {
                new QFilter("source", "=", sourceEntityNumber), new QFilter("target", "=", targetEntityNumber)})) {
            for (DynamicObject row : orm.toPlainDynamicObjectCollection(ds)) {
                rules.computeIfAbsent(row.getString("id"), ConvertRuleElement::new).getFieldMapPolicy().getFieldMaps()
                    .add(new FieldMapItem(row.getString("sourceField"), row.getString("targetField")));
            }
        }
        return new ArrayList<>(rules.values());
    }
}
