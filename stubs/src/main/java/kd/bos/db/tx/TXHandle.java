/*
 * Stand-in for the business platform (not the platform): an open transaction; closing it commits,
 * or rolls back once it is marked for rollback.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.KDBizException;

public final class TXHandle implements AutoCloseable {

    private final Connection connection;

    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.CURRENT.remove();
        try (Connection closing = connection) {
            if (rollback) {
                closing.rollback();
            } else {
                closing.commit();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
