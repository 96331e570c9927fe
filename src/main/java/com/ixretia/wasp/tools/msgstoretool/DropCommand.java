package com.ixretia.wasp.tools.msgstoretool;

import com.garnetor.debug.Category;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.Database;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.database.config.ConfigHelper;
import com.ixretia.database.config.ConfigurationException;
import com.ixretia.database.config.DatabaseConfig;
import com.ixretia.database.config.DriverProperty;
import com.ixretia.database.hsql.Driver;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.ixretia.wasp.Wasp;

/**
 * Drops the message store tables, either through the SSJ connection pool or, for embedded HSQLDB,
 * by opening each database file directly. Wasp is destroyed afterwards on both paths.
 */
class DropCommand implements Main.CommandImplementation {
    private static Category log = Category.getCategory(DropCommand.class.getName());

    /**
     * Names of tables used in message store.
     */
    private static final String[] MESSAGE_STORE_TABLES = new String[]{
        "DbOutputSequenceData",
        "DbInputSequenceData",
        "DbSequenceData",
        "DbSequenceQueue",
        "DbSourceMessage",
        "DbDestinationMessage",
        "UidGen",
        "WaspInstances",
    };

    /**
     * Used to rebuild a full database path from the store directory and a database name found by
     * the file scan.
     */
    private static final String FILE_SEP = System.getProperty("file.separator");

    public void execute() throws MsgStoreToolException {
        //read database configuration
        Configurable configurable = null;
        try {
            configurable = ConfigHelper.getConfigurable("database");
        } catch (ConfigurationException e) {
            throw new MsgStoreToolException("Cannot read database.xml", e);
        }
        // The database configurable must narrow to DatabaseConfig; the driver checks below read
        // from it.
        DatabaseConfig dbConfig = (DatabaseConfig) configurable.narrow(DatabaseConfig.class);

        if ("hsql".equals(dbConfig.getDatabase().getDriverProperty().getType()) &&
                (!dbConfig.getDatabase().getDriverProperty().getDbName().startsWith("hsql://"))
                && System.getProperty("hsql.database.file") == null
                ) {
            //bypass SSJ connection pool for hsqldb database for embedded mode
            executeHsqlDrop(dbConfig.getDatabase().getDriverProperty());
        } else {
            dropTables();
        }

        //ensure database is closed if not embedded Hsqldb
        Wasp.destroy();
    }

    /**
     * Drop all tables
     * This function does not drop tables in embedded mode of a  HSQL database (the files do not get deleted,
     * the SHUTDOWN command is not recognized).
     * The files then won't get backed up!
     */
    private void dropTables() throws MsgStoreToolException {
        try {
            PersistenceManager pm = PersistenceManager.getInstance();
            Database database = pm.getDatabase();
            ConnectionMonitor conn = database.getNoTxConnection();
            Statement stmt = null;
            try {
                stmt = conn.createStatement();

                // Tables are dropped in array order. A table that fails to drop is reported and
                // skipped, so the remaining tables are still attempted and the method does not
                // fail because of it.
                for (int i = 0; i < MESSAGE_STORE_TABLES.length; i++) {
                    String ctbl = MESSAGE_STORE_TABLES[i];
                    System.out.print(MessageFormat.format(Main.RESOURCES.getString("msgstoretool.msg_deleting_table"), ctbl));
                    String sql = "DROP TABLE " + ctbl;
                    try {
                        stmt.execute(sql);
                    } catch (SQLException e) {
                        System.out.println(Main.RESOURCES.getString("msgstoretool.msg_table_not_dropped"));
                        log.debug(e);
                        continue;
                    }
                    System.out.println(" ok");
                }
            } finally {
                // stmt stays null if createStatement threw; the no-tx connection is released
                // either way.
                if (stmt != null) {
                    conn.close(stmt);
                }
                database.releaseNoTxConnection(conn);
            }
        } catch (SQLException e) {
            throw new MsgStoreToolException("SQLException", e);
        } catch (PersistenceDbCoreException e) {
            throw new MsgStoreToolException("PersistenceDbCoreException", e);
        } catch (DatabaseCoreException e) {
            throw new MsgStoreToolException("DatabaseCoreException", e);
        }
    }


    /**
     * HSQLDB embedded used. We cannot use the database since it is locked, get the files of the store.
     *
     * @param driverProperties
     */
    private void executeHsqlDrop(DriverProperty driverProperties) throws MsgStoreToolException {
        try {
            //create Driver subclass that allow us to modify protected fields of the superclass.
            HsqlDriver driver = new HsqlDriver();
            // The driver is set up from the configured properties, then Wasp is destroyed before
            // any database file is opened, because the embedded database is locked while in use.
            driver.init(driverProperties.getHostname(),
                    driverProperties.getPort(), driverProperties.getDbName(),
                    driverProperties.getUserName(), driverProperties.getUserPassword());

            //ensure database is closed if not embedded Hsqldb
            Wasp.destroy();

            //read the connection URL to get the base directory name to get the data from
            File baseDbFile = new File(driver.getDbName());
            //ad the name of the directory to the name of the common prefix
            File storeDirectory = new File(baseDbFile.getParent());

            //the common prefix is only the name -> file name without directory
            File origDb = new File(driverProperties.getDbName());
            // The prefix is the configured name without its directory. For example, a db name of
            // data/store gives prefix store, which matches both store and store2.
            String commonPrefix = origDb.getName();

            Set hsqlDbs = findHsqlDbsInDirectory(storeDirectory, commonPrefix);

            //process all dbs found
            Iterator dbi = hsqlDbs.iterator();
            while (dbi.hasNext()) {
                String dbNameSuffix = (String) dbi.next();
                //build full filename of the db URL
                String actualDbName = storeDirectory + FILE_SEP + dbNameSuffix;
                System.out.println(MessageFormat.format(Main.RESOURCES.getString("msgstoretool.msg_processing_hsqldb_db"), actualDbName));
                //set driver to connect to the db
                driver.setDbName(actualDbName);
                // The connection is closed even if dropping fails, but that failure still ends
                // processing of the remaining databases.
                Connection conn = driver.getConnection();
                try {
                    dropTablesHsql(conn);
                } finally {
                    conn.close();
                }
            }
        } catch (DatabaseCoreException e) {
            throw new MsgStoreToolException("DatabaseCoreException", e);
        } catch (SQLException e) {
            throw new MsgStoreToolException("SQLException", e);
        }
    }

    /**
     * Finds names of HSQLDB databases in the directory that have specific file prefix.
     * We need to find out whether a given db consist ot both .properties and .script
     *
     * @param directory
     * @param commonPrefix
     * @return set of filenames (just names without directory without the extension)
     */
    private Set findHsqlDbsInDirectory(File directory, String commonPrefix) {
        // listFiles returns null for a non-directory or on an I/O error; the empty set returned
        // then means no database is processed.
        File[] dirContent = directory.listFiles();
        Set scriptFiles = new HashSet();
        if (dirContent == null) return scriptFiles;

        String name;
        Set propertiesFiles = new HashSet();

        for (int i = 0; i < dirContent.length; i++) {
            File curFile = dirContent[i];
            name = curFile.getName();
            if (name.startsWith(commonPrefix)) {
                if (name.endsWith(".script")) {
                    // Only the extension is stripped, e.g. store2.script yields store2.
                    scriptFiles.add(name.substring(0, name.length() - ".script".length()));
                } else
                if (name.endsWith(".properties")) {
                    propertiesFiles.add(name.substring(0, name.length() - ".properties".length()));
                }
            }
        }
        //get databases that consists of both .properties and .script file
        scriptFiles.retainAll(propertiesFiles);
        return scriptFiles;
    }

    /**
     * Drop tables in one HSQLDB instance.
     *
     * @param conn
     * @throws SQLException
     */
    private void dropTablesHsql(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            // Same skip-and-continue rule per table as dropTables; SHUTDOWN runs only after every
            // table has been attempted.
            for (int i = 0; i < MESSAGE_STORE_TABLES.length; i++) {
                String ctbl = MESSAGE_STORE_TABLES[i];
                System.out.print(MessageFormat.format(Main.RESOURCES.getString("msgstoretool.msg_deleting_table"), ctbl));
                String sql = "DROP TABLE " + ctbl;
                try {
                    stmt.executeUpdate(sql);
                } catch (SQLException e) {
                    System.out.println(Main.RESOURCES.getString("msgstoretool.msg_table_not_dropped"));
                    log.debug(e);
                    continue;
                }
                System.out.println(" ok");
            }
            //This is ensure that all changes are saved to the file
            stmt.execute("SHUTDOWN");
        } finally {
            // The statement is closed even if SHUTDOWN throws; that SQLException propagates and
            // ends executeHsqlDrop.
            stmt.close();
        }
    }

    /**
     * Subclass of Driver that allows access to the protected field dbName.
     */
    private static class HsqlDriver extends Driver {

        HsqlDriver() {
        }

        /**
         * The same driver is reused for every database found; this is set before each
         * getConnection.
         */
        void setDbName(String dbName) {
            this.dbName = dbName;
        }

        String getDbName() {
            return dbName;
        }
    }
}
