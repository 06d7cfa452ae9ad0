/*
 * Ant task, also runnable from the console, that upserts the sheets of an .xls workbook into
 * Oracle tables. Each sheet is read into a Lookup holding the sheet name, the non-empty header
 * cells of its first row as column names, and the data rows below. Only after the whole workbook
 * is read are the names checked through dbms_assert and one MERGE per sheet built and run as a
 * batch. The first column acts as the merge key.
 */
package com.zalralia.oracle.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.JDBCTask;

/**
 * Loads an Excel File into a database. The Excel File must be a native Xls
 * file. Each Worksheet is named after its table. Each Column will have
 * the name of the corresponding DB column.
 */
public class ExcelLoader extends JDBCTask {

    /** The File to load */
    private File file;

    /**
     * Sheet name to load alone, compared ignoring case; null or empty means every sheet is loaded.
     */
    private String lookup;

    /**
     * Interactive entry point: prompts for the connection, the file and the lookup to load.
     */
    public static void main(String[] args) throws Exception {

        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

        System.out.print("Host:Port:SID:");

        String host = br.readLine();

        System.out.print("User:");

        String user = br.readLine();

        System.out.print("Pwd:");

        String pwd = br.readLine();

        // Loading the driver class registers it with DriverManager before the thin URL below,
        // built from the Host:Port:SID answer, is opened.
        Class.forName("oracle.jdbc.driver.OracleDriver").newInstance();

        Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@" + host, user, pwd);

        System.out.print("File:");

        String file = br.readLine();

        System.out.print("Lookup:");

        String lookup = br.readLine();

        execute(new File(file), conn, lookup);

        conn.close();
    }

    /**
     * Sets the file to load.
     * 
     * @param file the Excel File to load
     */
    public void setFile(File file) {
        this.file = file;
    }

    /**
     * Sets the optional Lookup Table to load.
     * 
     * @param lookup if set, only this lookup is loaded.
     */
    public void setLookup(String lookup) {
        this.lookup = lookup;
    }

    /**
     * Opens the connection from the task's JDBC attributes and closes it even when loading fails;
     * any exception becomes a BuildException.
     */
    @Override
    public void execute() throws BuildException {
        try {
            Connection conn = getConnection();
            try {
                execute(file, conn, lookup);
            } finally {
                conn.close();
            }

        } catch (Exception exc) {
            throw new BuildException(exc);
        }
    }

    /**
     * Reads every sheet into memory first and writes afterwards, so an unreadable file stops the
     * load before any row reaches the database.
     */
    private static void execute(File file, Connection conn, String lookup) throws Exception {

        List<Lookup> lookups = new ArrayList<Lookup>();

        /*
         * Read Excel and Build lookups
         */

        FileInputStream fis = new FileInputStream(file);

        Workbook wb = new HSSFWorkbook(fis);

        int sheets = wb.getNumberOfSheets();

        for (int i = 0; i < sheets; i++) {

            Sheet sh = wb.getSheetAt(i);

            String table = wb.getSheetName(i);

            if (lookup != null && !lookup.isEmpty() && !lookup.equalsIgnoreCase(table)) {
                continue;
            }

            /*

             Get Columns

             */

            List<String> columns = new ArrayList<String>();

            // A sheet with no row at its first row number has no header and is skipped.
            Row header = sh.getRow(sh.getFirstRowNum());

            if (header == null) {
                continue;
            }

            Iterator<Cell> it = header.cellIterator();

            while (it.hasNext()) {

                Cell cell = it.next();

                if (cell != null && !cell.getStringCellValue().isEmpty()) {
                    columns.add(cell.getStringCellValue());
                }

            }

            int lastRow = sh.getLastRowNum();

            // Skips sheets that hold only a header row or have no usable column names.
            if (lastRow <= sh.getFirstRowNum() || columns.size() == 0) {
                continue;
            }

            /*

             Get Rows

             */

            List<Object[]> rows = new ArrayList<Object[]>();

            // Data starts on the row below the header.
            for (int h = sh.getFirstRowNum() + 1; h <= lastRow; h++) {

                Row row = sh.getRow(h);

                if (row == null) {
                    continue;
                }

                Object[] values = new Object[columns.size()];

                Iterator<Cell> it1 = row.cellIterator();

                while (it1.hasNext()) {

                    Cell cell = it1.next();

                    // Values are placed by sheet column index, so a cell at index k is bound to
                    // the k-th header name; cells beyond the header width are dropped.
                    if (cell == null || cell.getColumnIndex() >= values.length) {
                        continue;
                    }

                    // Only string and numeric cells are copied, strings trimmed and numbers as
                    // Double; any other cell type leaves null in its slot.
                    switch (cell.getCellType()) {

                        case Cell.CELL_TYPE_STRING:

                            String val = cell.getStringCellValue();

                            values[cell.getColumnIndex()] = val != null ? val.trim() : null;

                            break;

                        case Cell.CELL_TYPE_NUMERIC:
                            values[cell.getColumnIndex()] = cell.getNumericCellValue();
                            break;
                    }
                }

                // Rows with no value in the first column are skipped, since that column is the key
                // the MERGE matches on.
                if (values[0] == null) {
                    continue;
                }

                rows.add(values);
            }

            lookups.add(new Lookup(table, columns, rows));
        }

        fis.close();

        /*
         * Create SQL
         */
        conn.setAutoCommit(true);

        for (Lookup lup : lookups) {

            // dbms_assert returns the name when it passes the database's naming rules and raises
            // an error otherwise; that SQLException escapes this method and ends the whole load.
            lup.table = sqlName(conn, "select dbms_assert.qualified_sql_name(?) from dual", lup.table);

            for (int i = 0; i < lup.columns.length; i++) {
                lup.columns[i] = sqlName(conn, "select dbms_assert.simple_sql_name(?) from dual", lup.columns[i]);
            }

            String using = String.format("? as %1$s", lup.columns[0]);

            String update = "";

            String insertCols = String.format("t.%1$s", lup.columns[0]);

            String insertVals = String.format("s.%1$s", lup.columns[0]);

            // For table COLOURS with columns CODE and NAME the pieces build: merge into COLOURS t
            // using(select ? as CODE,? as NAME from dual) s on(t.CODE=s.CODE) when matched then
            // update set t.NAME=s.NAME when not matched then insert(t.CODE,t.NAME)
            // values(s.CODE,s.NAME).
            for (int i = 1; i < lup.columns.length; i++) {

                using += String.format(",? as %1$s", lup.columns[i]);

                // Each update term starts with a comma, which substring(1) strips when the matched
                // clause is built.
                update += String.format(",t.%1$s=s.%1$s", lup.columns[i]);

                insertCols += String.format(",t.%1$s", lup.columns[i]);

                insertVals += String.format(",s.%1$s", lup.columns[i]);
            }

            // With the key column alone there is nothing to update, so the matched clause is left
            // out.
            PreparedStatement stt = conn.prepareStatement(String.format(
                    "merge into %1$s t using(select %2$s from dual) s on(t.%3$s=s.%3$s)%4$s"
                            + " when not matched then insert(%5$s) values(%6$s)", lup.table,
                    using, lup.columns[0], update.isEmpty() ? "" : " when matched then update set "
                            + update.substring(1), insertCols, insertVals));

            for (Object[] row : lup.rows) {

                for (int i = 0; i < row.length; i++) {
                    // Parameter i+1 takes the value for column i, matching the order of the ?
                    // placeholders in the using select.
                    stt.setObject(i + 1, row[i]);
                }

                stt.addBatch();
            }

            // A failing batch is reported on standard output and the loop continues with the next
            // sheet's table.
            try {

                stt.executeBatch();

                System.out.println(lup.table + ": loaded");

            } catch (Exception exc) {

                System.out.println(lup.table + ": exception " + exc.getMessage());
            } finally {
                stt.close();
            }

        }

    }

    /**
     * Checks a name with the database's own SQL name rules and returns it.
     */
    private static String sqlName(Connection conn, String query, String name) throws SQLException {
        // Runs the one-parameter query and returns the first column of its first row.
        PreparedStatement ps = conn.prepareStatement(query);
        try {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getString(1);
        } finally {
            ps.close();
        }
    }

    /**
     * Hosts a named lookup table.
     */
    private static class Lookup {

        private String table;
        /**
         * Kept as an array so each name can be swapped in place for its validated form.
         */
        private String[] columns;
        /**
         * Each array has one slot per column, index 0 holding the merge key.
         */
        private List<Object[]> rows;

        private Lookup(String table, List<String> columns, List<Object[]> rows) {
            this.table = table;
            this.columns = columns.toArray(new String[columns.size()]);
            this.rows = Collections.unmodifiableList(rows);
        }
    }
}
