/*
 * Stand-in for the Oracle thin driver, for running this project without an Oracle database: it
 * hands the SQL on to an HSQLDB server in Oracle syntax mode and adds there what Oracle has built
 * in and the tasks use.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hsqldb.jdbc.JDBCDriver;

/**
 * Opens jdbc:oracle:thin:@host:port:SID as database SID of the HSQLDB server at host:port.
 */
public class OracleDriver extends JDBCDriver {

    private static final String PREFIX = "jdbc:oracle:thin:@";

    /** An SQL name, plain or quoted. */
    private static final String NAME = "([A-Za-z][A-Za-z0-9_$#]*|\"[^\"]+\")";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // Only the host:port:SID form is split here; a host:port/service URL, which the Oracle
        // thin driver also accepts, gives too few parts and fails with an index error instead of
        // connecting.
        String[] hostPortSid = url.substring(PREFIX.length()).split(":");
        Connection conn = super.connect("jdbc:hsqldb:hsql://" + hostPortSid[0] + ":" + hostPortSid[1] + "/"
                + hostPortSid[2], info);
        createBuiltIns(conn);
        return (Connection) Proxy.newProxyInstance(OracleConnection.class.getClassLoader(),
                new Class<?>[] {OracleConnection.class}, (proxy, method, args) -> {
                    if (method.getName().equals("unregisterDatabaseChangeNotification")) {
                        unregister(conn, (Integer) args[0], (String) args[1]);
                        return null;
                    }
                    try {
                        return method.invoke(conn, args);
                    } catch (InvocationTargetException ex) {
                        // Oracle parses a statement when it first runs, so its SQL errors come
                        // from the execute call, not from prepareStatement.
                        if (method.getName().equals("prepareStatement")) {
                            return failing(ex.getCause());
                        }
                        throw ex.getCause();
                    }
                });
    }

    /**
     * Creates DBMS_ASSERT and USER_CHANGE_NOTIFICATION_REGS in a database that lacks them.
     */
    private static void createBuiltIns(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery(
                    "select count(*) from information_schema.schemata where schema_name='DBMS_ASSERT'");
            rs.next();
            if (rs.getInt(1) > 0) {
                return;
            }
            stmt.execute("create schema dbms_assert");
            createAssert(stmt, "simple_sql_name", NAME);
            createAssert(stmt, "qualified_sql_name", NAME + "(\\." + NAME + ")*(@" + NAME + "(\\." + NAME + ")*)?");
            stmt.execute("create table user_change_notification_regs(regid integer primary key,"
                    + " callback varchar(256))");
        }
    }

    /**
     * Creates a DBMS_ASSERT function that returns its argument when it matches the pattern.
     */
    private static void createAssert(Statement stmt, String function, String pattern) throws SQLException {
        stmt.execute("create function dbms_assert." + function + "(str varchar(4000)) returns varchar(4000)"
                + " begin atomic if str is null or not regexp_matches(str, '" + pattern + "') then"
                + " signal sqlstate '44003' set message_text = 'invalid SQL name'; end if; return str; end");
    }

    /**
     * Deletes the registration and commits, since Oracle's unregister does not wait for the
     * connection's transaction.
     */
    private static void unregister(Connection conn, int regid, String callback) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "delete from user_change_notification_regs where regid=? and callback=?")) {
            ps.setInt(1, regid);
            ps.setString(2, callback);
            ps.executeUpdate();
        }
        if (!conn.getAutoCommit()) {
            conn.commit();
        }
    }

    /**
     * Returns a statement that takes its parameters and batches and throws the error on every
     * other call.
     */
    private static PreparedStatement failing(Throwable error) {
        return (PreparedStatement) Proxy.newProxyInstance(PreparedStatement.class.getClassLoader(),
                new Class<?>[] {PreparedStatement.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (name.startsWith("set") || name.equals("addBatch") || name.equals("close")) {
                        return null;
                    }
                    throw error;
                });
    }
}
