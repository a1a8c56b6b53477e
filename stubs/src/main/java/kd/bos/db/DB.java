/*
 * Stand-in for the business platform (not the platform): its database access, on H2 through JDBC.
 * The system property db.url names the database, read when a connection is opened.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDBizException;

public final class DB {

    /** Work done on a connection. */
    public interface Work<T> {
        T apply(Connection connection) throws SQLException;
    }

    private DB() {
    }

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:h2:mem:dcm;DB_CLOSE_DELAY=-1"));
    }

    /** Runs the work on the thread's transaction, else on a new connection closed afterwards. */
    public static <T> T execute(Work<T> work) {
        Connection transaction = TX.current();
        try (Connection own = transaction == null ? open() : null) {
            return work.apply(transaction == null ? own : transaction);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return execute(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] param : params) {
                    for (int i = 0; i < param.length; i++) {
                        statement.setObject(i + 1, param[i]);
                    }
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }
}
