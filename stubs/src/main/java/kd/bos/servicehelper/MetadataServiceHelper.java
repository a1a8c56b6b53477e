/*
 * Stand-in for the business platform (not the platform): entity metadata, read from the database by
 * the ORM's mapping: entity E is table t_E, each table t_EK is its entry K, and each column fx is
 * field x.
 */
package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        String table = ("t_" + entityNumber).toUpperCase(Locale.ROOT);
        MainEntityType mainEntityType = new MainEntityType();
        return DB.execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(
                "SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME LIKE ?")) {
                statement.setString(1, table + "%");
                try (ResultSet columns = statement.executeQuery()) {
                    while (columns.next()) {
                        String tableName = columns.getString(1);
                        if (!tableName.startsWith(table)) {
                            continue;
                        }
                        String key = tableName.equals(table) ? entityNumber : tableName.substring(table.length()).toLowerCase(Locale.ROOT);
                        mainEntityType.getAllEntities().computeIfAbsent(key, k -> new EntityType()).getFields()
                            .put(columns.getString(2).substring(1).toLowerCase(Locale.ROOT), new IDataEntityProperty() {});
                    }
                }
            }
            return mainEntityType;
        });
    }
}
