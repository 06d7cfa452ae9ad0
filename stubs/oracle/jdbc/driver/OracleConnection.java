/*
 * Stand-in for the Oracle thin driver's connection type, for running this project without an
 * Oracle database: OracleDriver hands out HSQLDB connections under this type. Only the member that
 * the tasks call is declared.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection to the stand-in Oracle database.
 */
public interface OracleConnection extends Connection {

    /**
     * Removes a database change notification registration at once, whatever the auto-commit.
     *
     * @param regid the registration's REGID in USER_CHANGE_NOTIFICATION_REGS
     * @param callback the registration's CALLBACK in USER_CHANGE_NOTIFICATION_REGS
     * @throws SQLException if a database error occurs
     */
    void unregisterDatabaseChangeNotification(int regid, String callback) throws SQLException;
}
