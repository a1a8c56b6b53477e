/*
 * Stand-in for the business platform (not the platform): runs a bill operation. The save succeeds
 * when every key is a row of the entity's table, else fails naming the missing ones.
 */
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        Set<Object> missing = new LinkedHashSet<>(Arrays.asList(pks));
        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet(OperationServiceHelper.class.getName(), entityNumber, "id",
            new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))})) {
            for (DynamicObject row : orm.toPlainDynamicObjectCollection(ds)) {
                missing.remove(row.getLong("id"));
            }
        }
        return new OperationResult(missing.isEmpty(), missing.isEmpty() ? null
            : operationKey + ": " + entityNumber + " has no rows " + missing);
    }
}
