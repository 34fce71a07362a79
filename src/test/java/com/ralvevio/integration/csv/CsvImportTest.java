/*
 * Tests CsvImport against HSQLDB in two ways. One test builds the file database with the "create"
 * target of the Ant file import.xml and then runs the class's main method. The other test calls
 * the class directly on an in-memory database, using CSV folders written to temporary directories.
 * Each folder holds a table-ordering.txt that names the table and one CSV file per table, which is
 * the layout DBUnit's CsvDataSet reads.
 */
package com.ralvevio.integration.csv;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dbunit.dataset.csv.CsvDataSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvImportTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Only rows with a null BatchImportId that match the two sample rows are counted, so the test
     * compares the count before and after main instead of assuming an empty table.
     */
    private static final String SAMPLE =
        "SELECT COUNT(*) FROM Employee WHERE BatchImportId IS NULL AND (ID = 1 AND NAME = 'Alice' OR ID = 2 AND NAME = 'Bob')";

    private static int count(Connection c, String sql) throws Exception {
        ResultSet rs = c.createStatement().executeQuery(sql);
        // This reads the first column of the first row, which holds for COUNT(*) queries because
        // they always return one row.
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void mainLoadsSampleIntoCreatedDatabase() throws Exception {
        Project p = new Project();
        p.init();
        ProjectHelper.configureProject(p, new File("src/main/webapp/WEB-INF/import.xml"));
        p.executeTarget("create");
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:database/import", "SA", "")) {
            int before = count(c, SAMPLE);
            CsvImport.main(new String[0]);
            assertEquals(before + 2, count(c, SAMPLE));
        }
    }

    private File folder(String csv) throws Exception {
        File dir = temp.newFolder();
        Files.write(new File(dir, "table-ordering.txt").toPath(), "Person".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "Person.csv").toPath(), csv.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    @Test
    public void insertsThenUpdatesByPrimaryKey() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:csvimport", "SA", "")) {
            c.createStatement().execute("CREATE TABLE Person (ID INTEGER PRIMARY KEY, NAME VARCHAR(20))");
            new CsvImport(c, folder("ID,NAME\n1,Ann\n2,Ben\n")).execute();
            // The second import goes through the three-argument constructor and sees ID 2 again.
            // The assertions expect that row to be updated to Bea and not duplicated, which leaves
            // two rows in total.
            new CsvImport(c, new CsvDataSet(folder("ID,NAME\n2,Bea\n")), false).execute();
            assertEquals(1, count(c, "SELECT COUNT(*) FROM Person WHERE ID = 1 AND NAME = 'Ann'"));
            assertEquals(1, count(c, "SELECT COUNT(*) FROM Person WHERE ID = 2 AND NAME = 'Bea'"));
            assertEquals(2, count(c, "SELECT COUNT(*) FROM Person"));
        }
    }
}
