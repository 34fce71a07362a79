/*
 * Starts the web app in embedded Jetty on a free port, then sends GET and multipart POST requests
 * to its "import" path and checks status codes, Location headers and the rows written to the
 * file-based HSQLDB database. The server and base URL are static state that start sets once before
 * any test runs and that stop tears down after all of them. Each request goes through open, so
 * redirects come back as 302 responses instead of being followed.
 */
package com.ralvevio.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the web app of src/main/webapp in embedded Jetty and uses its servlet as a browser would.
 */
public class ImportServletTest {

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(base + path).openConnection();
        // Redirects are not followed, so the tests can read the 302 status and the Location header
        // themselves instead of receiving the target page.
        http.setInstanceFollowRedirects(false);
        return http;
    }

    /** Posts the upload form's fields, leaving out the table field when it is null. */
    private static HttpURLConnection post(String table, String csv) throws Exception {
        HttpURLConnection http = open("import");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        StringBuilder body = new StringBuilder();
        // A null value in this table makes the loop below skip that part entirely, which is how
        // the missing-table-field case is built.
        String[][] fields = { { "table", table }, { "execute", "import" }, { "redirect", "index.html" } };
        for (String[] field : fields) {
            if (field[1] != null) {
                body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n")
                    .append(field[1]).append("\r\n");
            }
        }
        // The file part comes last, and "--XyZ--" closes the body; this boundary text must match
        // the one declared in the Content-Type header.
        body.append("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"rows.csv\"\r\n")
            .append("Content-Type: text/csv\r\n\r\n").append(csv).append("\r\n--XyZ--\r\n");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return http;
    }

    @Test
    public void getRunsAntTargetAndRedirects() throws Exception {
        HttpURLConnection http = open("import?execute=create&redirect=done.html");
        assertEquals(302, http.getResponseCode());
        assertEquals(base + "done.html", http.getHeaderField("Location"));
        // The query only proves that the "create" action left an Employee table behind, because a
        // missing table would make it throw.
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:database/import", "SA", "")) {
            c.createStatement().executeQuery("SELECT COUNT(*) FROM Employee").close();
        }
        // A request without an execute parameter is expected to answer 500 rather than redirect.
        assertEquals(500, open("import?redirect=done.html").getResponseCode());
    }

    @Test
    public void postImportsRowsUnderBatchId() throws Exception {
        HttpURLConnection http = post("Employee", "ID,NAME\n7,Ann\n8,Ben\n");
        assertEquals(302, http.getResponseCode());
        // The Location must carry a 36-character lowercase hex-and-dash id and ImportCount=2 for
        // the two data rows, and group 1 captures that id for the database lookup.
        Matcher m = Pattern.compile(Pattern.quote(base) + "index\\.html\\?BatchImportId=([0-9a-f-]{36})&ImportCount=2")
            .matcher(http.getHeaderField("Location"));
        assertTrue(http.getHeaderField("Location"), m.matches());
        try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:database/import", "SA", "");
             PreparedStatement q = c.prepareStatement("SELECT ID, NAME FROM Employee WHERE BatchImportId = ? ORDER BY ID")) {
            q.setString(1, m.group(1));
            ResultSet rows = q.executeQuery();
            StringBuilder found = new StringBuilder();
            while (rows.next()) {
                found.append(rows.getInt(1)).append(' ').append(rows.getString(2)).append(';');
            }
            // ORDER BY ID fixes the row order, so the two rows concatenate to exactly "7 Ann;8
            // Ben;".
            assertEquals("7 Ann;8 Ben;", found.toString());
        }
    }

    @Test
    public void postRejectsMissingFieldAndBadTableName() throws Exception {
        assertEquals(500, post(null, "ID,NAME\n1,Ann\n").getResponseCode());
        // "../x" is a table name containing path characters, and the servlet is expected to reject
        // it with 500.
        assertEquals(500, post("../x", "ID,NAME\n1,Ann\n").getResponseCode());
    }
}
