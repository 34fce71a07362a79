package com.ralvevio.integration.csv;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.csv.CsvDataSet;
import org.dbunit.dataset.csv.CsvURLDataSet;
import org.dbunit.operation.DatabaseOperation;

/**
 * Uses DBUnit to insert or update records from CSV files into database tables.
 */
public class CsvImport {

    /**
     * JDBC database connection.
     */
    private IDatabaseConnection connection;

    /**
     * A pre-configured dataset of CSV files.
     */
    private IDataSet dataset;

    /**
     * Whether the import is insert or update.
     */
    private boolean insert;

    /**
     * A single file constructor for insert operation.
     * @param jdbc database connection
     * @param csv mapped file with the data to load
     */
    public CsvImport(Connection jdbc, File csv) throws Exception {
        this(jdbc, new CsvDataSet(csv), true);
    }

    /**
     * A single file constructor for insert operation.
     * @param jdbc database connection
     * @param csv remote file with the data to load
     */
    public CsvImport(Connection jdbc, URL csv) throws Exception {
        this(jdbc, new CsvURLDataSet(csv), true);
    }

    public CsvImport(Connection jdbc, IDataSet dataset, boolean insert) throws Exception {
        connection = new DatabaseConnection(jdbc);
        this.dataset = dataset;
        this.insert = insert;
    }

    /**
     * Executes the import with the specified parameters at construction time.
     */
    public void execute() throws Exception {
        if ( insert ) {
            DatabaseOperation.INSERT.execute(connection, dataset);
        } else {
            DatabaseOperation.UPDATE.execute(connection, dataset);
        }
    }

    public static void main(String[] args) throws Exception {

        Connection c = DriverManager.getConnection("jdbc:hsqldb:file:database/import", "SA", "");

        CsvImport csv = new CsvImport(c,
            CsvImport.class.getResource("data/table-ordering.txt"));
        csv.execute();

        // testing purpose
        ResultSet res = c.createStatement().executeQuery("select * from Employee");
        System.out.println(res);
    }

}
