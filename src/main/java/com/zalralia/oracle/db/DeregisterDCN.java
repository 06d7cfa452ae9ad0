/*
 * Ant task that lists every change-notification registration of the connected user from
 * user_change_notification_regs and unregisters each one through the Oracle JDBC connection; SQL
 * errors surface as a BuildException.
 */
package com.zalralia.oracle.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.driver.OracleConnection;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.JDBCTask;

/**
 * Removes DCN listeners from a database.
 */
public class DeregisterDCN extends JDBCTask {

    @Override
    public void execute() throws BuildException {

        try {

            deregisterListeners();

        } catch (SQLException ex) {
            throw new BuildException("Error while deregistering listeners", ex);
        }

    }

    /**
     * Finds and removes all listeners in this database.
     *
     * @throws SQLException if a database error occurs
     */
    private void deregisterListeners() throws SQLException {

        // The cast needs the connection built from the task's attributes to be an Oracle driver
        // connection, which offers the unregister call.
        OracleConnection conn = (OracleConnection) getConnection();

        try {

            Statement stmt = conn.createStatement();

            ResultSet rs = stmt.executeQuery("SELECT regid, callback FROM user_change_notification_regs");

            while (rs.next()) {

                int reg = rs.getInt(1);

                String callback = rs.getString(2);

                // Unregistering takes both the registration id and the callback read from the same
                // row.
                conn.unregisterDatabaseChangeNotification(reg, callback);
            }

        } finally {
            // Closing in finally frees the connection even when the query or an unregister call
            // fails.
            conn.close();
        }

    }
   

}
