package com.zalralia.oracle.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.JDBCTask;
import org.hsqldb.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the tasks and the console program on the stand-in Oracle database, started here on a free
 * local port.
 */
public class TasksTest {

    /**
     * The in-memory database lives as long as the server, so tables stay from one test to the next
     * and each test creates tables under names of its own.
     */
    private static String hostPortSid;

    private final PrintStream out = System.out;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Starts the HSQLDB server behind the Oracle stand-in driver.
     */
    @BeforeClass
    public static void startDatabase() throws Exception {
        Server server = new Server();
        // Port 0 lets the system pick a free port; the socket is closed again before the server
        // starts so that the server can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            server.setPort(socket.getLocalPort());
        }
        server.setDatabaseName(0, "xe");
        // The user and password in the path create the account that every connection here logs in
        // with; the Oracle syntax mode is what lets the SQL below use || and numeric(8,2) as
        // written.
        server.setDatabasePath(0, "mem:xe;user=loader;password=loader;sql.syntax_ora=true");
        // Keeps the server from printing to standard output.
        server.setLogWriter(null);
        server.start();
        // For example "localhost:54321:xe", the host:port:SID form that the driver's URL takes.
        hostPortSid = "localhost:" + server.getPort() + ":xe";
        // Loading the driver class runs its static block, which registers it with DriverManager,
        // and sql() relies on that.
        Class.forName("oracle.jdbc.driver.OracleDriver");
    }

    /**
     * Captures what the tasks print.
     */
    @Before
    public void captureOut() {
        // Auto-flush makes everything printed visible to the assertions at once.
        System.setOut(new PrintStream(printed, true));
    }

    /**
     * Gives standard output back.
     */
    @After
    public void restoreOut() {
        System.setOut(out);
    }

    /**
     * Runs each statement and returns the first column of every row that the queries among them
     * return.
     */
    private static List<String> sql(String... statements) throws Exception {
        List<String> rows = new ArrayList<String>();
        // Each call opens its own connection in auto-commit mode, so its changes are visible to
        // the tasks' connections.
        try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@" + hostPortSid, "loader", "loader")) {
            for (String sql : statements) {
                Statement stmt = conn.createStatement();
                if (stmt.execute(sql)) {
                    ResultSet rs = stmt.getResultSet();
                    while (rs.next()) {
                        rows.add(rs.getString(1));
                    }
                }
            }
        }
        return rows;
    }

    /**
     * Sets up a task on the stand-in database as Ant does from its attributes.
     */
    private static <T extends JDBCTask> T task(T task) {
        task.setProject(new Project());
        task.setDriver("oracle.jdbc.driver.OracleDriver");
        task.setUrl("jdbc:oracle:thin:@" + hostPortSid);
        task.setUserid("loader");
        task.setPassword("loader");
        return task;
    }

    /**
     * Writes an .xls file of sheets named after their first cell, whose rows follow it; null
     * leaves a cell empty.
     */
    private static File workbook(Object[][]... sheets) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        for (Object[][] sheet : sheets) {
            org.apache.poi.ss.usermodel.Sheet sh = wb.createSheet((String) sheet[0][0]);
            for (int r = 1; r < sheet.length; r++) {
                // The header row sheet[1] becomes row 0.
                Row row = sh.createRow(r - 1);
                for (int c = 0; c < sheet[r].length; c++) {
                    if (sheet[r][c] instanceof String) {
                        row.createCell(c).setCellValue((String) sheet[r][c]);
                    } else if (sheet[r][c] != null) {
                        // Numbers are stored as doubles, so an ID of 1 reaches the sheet as 1.0.
                        row.createCell(c).setCellValue(((Number) sheet[r][c]).doubleValue());
                    }
                }
            }
        }
        File file = File.createTempFile("workbook", ".xls");
        file.deleteOnExit();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            wb.write(stream);
        }
        return file;
    }

    /**
     * The console program merges both sheets: an existing key is updated, a new one inserted and a
     * row without a key left out.
     */
    @Test
    public void consoleMergesEverySheet() throws Exception {
        sql("create table fruit(id integer primary key, name varchar(40), price numeric(8,2))",
                "create table colour(code varchar(9) primary key, name varchar(9))",
                "insert into fruit values(1, 'Apple', 0.50)");
        File file = workbook(new Object[][] {{"FRUIT"}, {"ID", "NAME", "PRICE"}, {1, "Green apple", 0.6},
            {2, "Pear", 0.8}, {null, "No key", 1}}, new Object[][] {{"COLOUR"}, {"CODE", "NAME"}, {"R", " Red "}});
        // Answers the program's prompts in order, one per line: host:port:SID, user, password and
        // workbook path, then an empty line.
        System.setIn(new ByteArrayInputStream((hostPortSid + "\nloader\nloader\n" + file + "\n\n").getBytes()));
        ExcelLoader.main(new String[0]);
        assertTrue(printed.toString(), printed.toString().contains("FRUIT: loaded\nCOLOUR: loaded"));
        // Price 0.6 comes back as 0.60 from numeric(8,2), " Red " is loaded trimmed, and the row
        // without an ID is absent.
        assertEquals(Arrays.asList("1 Green apple 0.60", "2 Pear 0.80", "R Red"),
                sql("select id||' '||name||' '||price from fruit union select code||' '||name from colour order by 1"));
    }

    /**
     * The task loads only the sheet named by the lookup, whatever its case, and every sheet without
     * one, also a sheet of the key column alone.
     */
    @Test
    public void taskLoadsTheLookupOrEverySheet() throws Exception {
        sql("create table tint(id integer primary key, name varchar(9))",
                "create table shade(id integer primary key, name varchar(9))",
                "create table tag(name varchar(9) primary key)");
        ExcelLoader task = task(new ExcelLoader());
        task.setFile(workbook(new Object[][] {{"TINT"}, {"ID", "NAME"}, {1, "Pale"}},
                new Object[][] {{"SHADE"}, {"ID", "NAME"}, {2, "Dark"}}, new Object[][] {{"TAG"}, {"NAME"}, {"New"}}));
        // The lower-case lookup must still match the sheet TINT, while SHADE and TAG stay empty.
        task.setLookup("tint");
        task.execute();
        assertEquals(Arrays.asList("Pale"), sql("select name from tint union all select name from shade"));
        task.setLookup(null);
        // TINT is loaded a second time here, so its existing key has to be merged rather than
        // inserted again.
        task.execute();
        assertEquals(Arrays.asList("Dark", "New"), sql("select name from shade union all select name from tag"));
    }

    /**
     * A sheet without a table is reported and the others are still loaded; a header that is no SQL
     * name fails the task.
     */
    @Test
    public void taskReportsMissingTablesAndFailsOnBadNames() throws Exception {
        sql("create table stock(id integer primary key, amount integer)");
        ExcelLoader task = task(new ExcelLoader());
        task.setFile(workbook(new Object[][] {{"NO_TABLE"}, {"ID", "AMOUNT"}, {1, 2}},
                new Object[][] {{"STOCK"}, {"ID", "AMOUNT"}, {1, 5}}));
        task.execute();
        assertTrue(printed.toString(), printed.toString().contains("NO_TABLE: exception"));
        assertEquals(Arrays.asList("5"), sql("select amount from stock"));
        // The space makes dbms_assert.simple_sql_name reject the header, which raises "invalid SQL
        // name".
        task.setFile(workbook(new Object[][] {{"STOCK"}, {"ID", "First Name"}, {1, "Ann"}}));
        try {
            task.execute();
            fail("a header that is no SQL name was loaded");
        } catch (BuildException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("invalid SQL name"));
        }
    }

    /**
     * DeregisterDCN leaves no registration, with JDBCTask's default auto-commit.
     */
    @Test
    public void deregisterRemovesEveryRegistration() throws Exception {
        // The driver creates this table on first connect, and unregistering deletes a row only
        // where both REGID and CALLBACK match.
        sql("insert into user_change_notification_regs values(1, 'net8://localhost:47632')",
                "insert into user_change_notification_regs values(2, 'plsql://sync_cache')");
        task(new DeregisterDCN()).execute();
        assertEquals(Arrays.asList(), sql("select regid from user_change_notification_regs"));
    }
}
