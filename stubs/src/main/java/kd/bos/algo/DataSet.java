/*
 * Stand-in for the business platform (not the platform): the rows of an ORM query, read from an
 * open JDBC result; closing it releases the statement, and the connection when it owns one.
 */
package kd.bos.algo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;

public final class DataSet implements AutoCloseable {

    private final ResultSet resultSet;

    private final List<String> names;

    private final Connection ownConnection;

    /** names: the property name of each column, in order; ownConnection: closed with the set, or null. */
    public DataSet(ResultSet resultSet, List<String> names, Connection ownConnection) {
        this.resultSet = resultSet;
        this.names = names;
        this.ownConnection = ownConnection;
    }

    /** Reads the remaining rows. */
    public DynamicObjectCollection readRows() {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        try {
            while (resultSet.next()) {
                DynamicObject row = new DynamicObject();
                for (int i = 0; i < names.size(); i++) {
                    row.set(names.get(i), resultSet.getObject(i + 1));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return rows;
    }

    @Override
    public void close() {
        try {
            resultSet.getStatement().close();
            if (ownConnection != null) {
                ownConnection.close();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
