/*
 * Stand-in for the business platform (not the platform): its ORM, on H2 through JDBC. Entity E is
 * table t_E with key fid; field x is column fx. Entry K of E is table t_EK (key fentryid, parent
 * fid): K.x reads the entry, K.id its fentryid. E.x reads the main table, and any other a.b is a
 * reference read from column fab of the main table. A select item is "path [alias]" or a literal
 * (0, NULL); its property is named by the alias, else by the path as written.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.UnaryOperator;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        Set<String> entities = MetadataServiceHelper.getDataEntityType(entityName).getAllEntities().keySet();
        String table = "t_" + entityName;
        Set<String> joins = new LinkedHashSet<>();
        UnaryOperator<String> column = path -> {
            int dot = path.indexOf('.');
            if (dot < 0) {
                return table + ".f" + path;
            }
            String head = path.substring(0, dot);
            String field = path.substring(dot + 1);
            if (head.equals(entityName)) {
                return table + ".f" + field;
            }
            if (!entities.contains(head)) {
                return table + ".f" + head + field;
            }
            String entry = table + head;
            joins.add(" LEFT JOIN " + entry + " ON " + entry + ".fid = " + table + ".fid");
            return entry + ("id".equals(field) ? ".fentryid" : ".f" + field);
        };
        List<String> names = new ArrayList<>();
        StringJoiner columns = new StringJoiner(", ");
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            names.add(parts[parts.length - 1]);
            columns.add(parts[0].matches("\\d+|(?i)null") ? parts[0] : column.apply(parts[0]));
        }
        List<Object> params = new ArrayList<>();
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        for (QFilter filter : filters) {
            where.add(filter.toSql(column, params));
        }
        String sql = "SELECT " + columns + " FROM " + table + String.join("", joins) + where;
        Connection transaction = TX.current();
        try {
            Connection connection = transaction == null ? DB.open() : transaction;
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            return new DataSet(statement.executeQuery(), names, transaction == null ? connection : null);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return dataSet.readRows();
    }
}
