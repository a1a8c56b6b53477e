/*
 * Stand-in for the business platform (not the platform): transactions. A transaction is a
 * connection bound to the thread; DB and ORM calls on that thread use it until it is closed.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public final class TX {

    static final ThreadLocal<Connection> CURRENT = new ThreadLocal<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.open();
            connection.setAutoCommit(false);
            CURRENT.set(connection);
            return new TXHandle(connection);
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /** The thread's transaction, or null. */
    public static Connection current() {
        return CURRENT.get();
    }
}
