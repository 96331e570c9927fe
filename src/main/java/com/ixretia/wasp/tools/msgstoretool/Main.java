package com.ixretia.wasp.tools.msgstoretool;

import com.garnetor.debug.Category;
import com.ixretia.database.ConnectionMonitor;
import com.ixretia.database.Database;
import com.ixretia.database.DatabaseCoreException;
import com.ixretia.persistence.PersistenceDbCoreException;
import com.ixretia.persistence.PersistenceManager;
import com.ixretia.wasp.persistentstore.PersistentStoreModule;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.ResourceBundle;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.wsrm.store.DestinationMessageStore;
import org.ixretia.wasp.wsrm.store.SequenceStore;
import org.ixretia.wasp.wsrm.store.SourceMessageStore;
import org.ixretia.wasp.wsrm.store.management.MessageStoreManagement;
import org.ixretia.wasp.wsrm.store.management.SequenceStoreManagement;

/**
 * Command line tool to drop, delete and show messages and sequence information in the message store.
 * <p/>
 * Main worker: parses the command line options, initializes SSJ, creates the command worker and calls its execute()
 * method.
 */
public class Main {
    private static Category log = Category.getCategory(Main.class.getName());

    static final String TOOL_NAME = "MsgStoreTool";

    /**
     * Messages come from the msgstoretool bundle for the default locale; a missing key throws
     * MissingResourceException.
     */
    static final ResourceBundle RESOURCES = ResourceBundle.getBundle("com/ixretia/wasp/tools/msgstoretool/msgstoretool", Locale.getDefault());

    /**
     * options given on the line
     */
    MsgStoreToolOptions options;

    /**
     * Only the two tool exceptions are printed as plain errors, and main then returns without a
     * nonzero exit. Other exceptions, such as RuntimeWrappedException from SSJ init, propagate.
     */
    public static void main(String[] args) {
        try {
            doMain(args);
        } catch (BadCommandLineRuntimeException e) {
            log.info("Exception", e);
            System.err.println("Error: " + e.getMessage());
        } catch (MsgStoreToolException e) {
            log.info("Exception", e);
            System.err.println("Error: " + e.getMessage());
        }
    }

    /**
     * Parses the command line options and runs the chosen command.
     *
     * @param args command line arguments of the command line {@link MsgStoreToolOptions options}.
     * @throws BadCommandLineRuntimeException
     * @throws MsgStoreToolException
     */
    public static void doMain(String[] args) throws BadCommandLineRuntimeException, MsgStoreToolException {
        //enables a store workaround used by the tools
        System.setProperty("ssj.wsrm.tools.hack.bug", "true");

        MsgStoreToolOptions options = new MsgStoreToolOptions();
        // Options are parsed and checked before any warning or SSJ start, so bad options fail
        // before the store is touched.
        options.parseAndCheckOptions(args);

        if (options.command == MsgStoreToolOptions.Command.DROP
                || options.command == MsgStoreToolOptions.Command.DELETE) {
            // Confirmation comes before SSJ is initialised, so an abort leaves the store
            // untouched.
            printWarning(options.force);
        }

        Main main = new Main(options);
        main.doJob();
    }

    /**
     * Prints warning, asks for confirmation on the drop or delete commands. Terminates immediatelly if the force parameter
     * is not given and no confirmation can be obtained from the user.
     *
     * @param force
     */
    private static void printWarning(boolean force) {
        //ask for confirmation, if database cleaning is wanted
        System.out.println(RESOURCES.getString("msgstoretool.warning_usage"));
        if (!force) {
            System.out.print(RESOURCES.getString("msgstoretool.ask_confirmation"));
            try {
                // Only the first character read is checked. "yes" passes; an empty line or end of
                // input aborts with exit code -2, and a read failure exits with -1.
                char ch = (char) System.in.read();
                if (ch != 'y' && ch != 'Y') {
                    //error
                    System.err.println(RESOURCES.getString("msgstoretool.msg_user_abort"));
                    System.exit(-2);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                System.exit(-1);
            }
        }
    }

    private Main(MsgStoreToolOptions options) {
        this.options = options;
    }

    /**
     * Choose command and run it.
     *
     * @throws MsgStoreToolException
     */
    private void doJob() throws MsgStoreToolException {
        // Set before Wasp.init so the instance name is in place when SSJ starts.
        if (options.instanceName != null) {
            //set instance name as specified on command line
            System.setProperty("wasp.instance.name", options.instanceName);
        }

        //init SSJ
        try {
            Wasp.init();
            //registers the stores that the commands look up
            new PersistentStoreModule().load(null);
        } catch (WaspInternalException e) {
            throw new RuntimeWrappedException(RESOURCES.getString("msgstoretool.msg_cannot_init_ssj"), e);
        }

        //check if given instance name really exist in DB
        if (options.instanceName != null && options.instanceName.length() > 0
                && !checkIfInstanceNameKnown()) {
            System.err.println(RESOURCES.getString("msgstoretool.warning_unknown_instance_name"));
        }

        getCommandImplementation().execute();
    }

    /**
     * This methods chooses command to create depended on the command line parameters
     *
     * @return proper command to execute
     */
    private CommandImplementation getCommandImplementation() {
        // DROP needs no store objects. Any command other than DROP or DELETE becomes ShowCommand.
        if (options.command == MsgStoreToolOptions.Command.DROP) {
            return new DropCommand();
        } else {

            // The store instances obtained from the context must implement the management
            // interfaces, otherwise these casts throw ClassCastException.
            SequenceStoreManagement sequenceMgmt = (SequenceStoreManagement)
                    Context.getInstance(SequenceStore.class);
            MessageStoreManagement sourceMsgMgmt = (MessageStoreManagement)
                    Context.getInstance(SourceMessageStore.class);
            MessageStoreManagement destinationMsgMgmt = (MessageStoreManagement)
                    Context.getInstance(DestinationMessageStore.class);

            if (options.command == MsgStoreToolOptions.Command.DELETE) {
                return new DeleteCommand(options, sequenceMgmt, sourceMsgMgmt, destinationMsgMgmt);
            } else {
                return new ShowCommand(options, sequenceMgmt, sourceMsgMgmt, destinationMsgMgmt);
            }
        }
    }

    /**
     * Check if instance name is present in DB
     *
     * @return true if the user gave a proper instance name
     */
    private boolean checkIfInstanceNameKnown() throws MsgStoreToolException {
        try {
            PersistenceManager pm = PersistenceManager.getInstance();
            Database database = pm.getDatabase();
            ConnectionMonitor conn = database.getNoTxConnection();

            try {
                Statement stmt = conn.createStatement();
                try {
                    //quotes in the name are doubled to keep it a single SQL literal
                    String sql = "SELECT 1 FROM WaspInstances WHERE waspInstanceNamePK='"
                            + options.instanceName.replace("'", "''") + "'";
                    ResultSet rs = stmt.executeQuery(sql);

                    // True when at least one row matches the name.
                    return rs.next();
                } finally {
                    if (null != stmt) {
                        conn.close(stmt);
                    }
                }
            } finally {
                database.releaseNoTxConnection(conn);
            }
        } catch (SQLException e) {
            // An SQL error counts as an unknown name, so the caller only warns.
            log.info(e);
            //use this return value, if error is SQL exception connection might be broken
            return false;
        } catch (PersistenceDbCoreException e) {
            throw new MsgStoreToolException("PersistenceDbCoreException", e);
        } catch (DatabaseCoreException e) {
            throw new MsgStoreToolException("DatabaseCoreException", e);
        }
    }

    /**
     * Implemented by DropCommand, DeleteCommand and ShowCommand; doJob calls execute once, after
     * SSJ init.
     */
    static interface CommandImplementation {
        /**
         * Executes the command
         */
        void execute() throws MsgStoreToolException;
    }

}
