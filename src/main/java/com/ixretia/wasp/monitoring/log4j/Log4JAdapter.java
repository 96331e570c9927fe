/*
 * Forwards monitoring events to log4j categories and picks the log level from each event's numeric
 * severity. init reads the adapter configuration and finds the log4j property file, taking the
 * "log4j.configuration" system property first and the configured file otherwise. It rewrites
 * relative appender file paths in that file to absolute ones and configures log4j from it. It then
 * stores the default category names and the stack-trace flag that handle reads. Until init has
 * run, those fields stay null or false, so handle logs to the root category without stack traces.
 */
package com.ixretia.wasp.monitoring.log4j;

import com.ixretia.monitoring.LoggerListener;
import com.ixretia.wasp.monitoring.config.Log4JAdapterConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

import org.apache.log4j.Category;
import org.apache.log4j.FileAppender;
import org.apache.log4j.PropertyConfigurator;
import org.garnetor.config.Configurable;
import org.ixretia.monitoring.Event;
import org.ixretia.wasp.Wasp;

public class Log4JAdapter implements LoggerListener{
    /**
     * Logger for the adapter's own messages. handle declares a local of the same name that hides
     * it.
     */
    private static Category cat = Category.getInstance(Log4JAdapter.class.getName());


    /// categories for log4J events
    private String defaultCategory;
    /**
     * Set by init. A null name makes handle fall back to the root category.
     */
    private String defaultErrorCategory ;


    /**
     * Events that carry a category name go only to that category. Events without one go to the
     * default category and also to the error category, but the error category only gets fatal,
     * error and warn.
     */
    public void handle(Event event) {

        Category catError = null;
        String categoryName = event.getCategoryName();


        // Each event gets the next value of the static eventId as its prefix. For example, a
        // counter of 1700 gives "<ID1700> text" and leaves 1701 for the next event.
        String messageText = "<ID" + String.valueOf(eventId++) + "> " + event.getMessageText();
        Throwable throwable = event.getThrowable();
        if (throwable != null) {
            messageText = messageText + " - EXCEPTION: " + throwable.toString();
        }

        Category cat;
        // catError stays null on the other branch, so the switch below skips the error category
        // for named-category events.
        if ( categoryName == null )  {
            if ( defaultErrorCategory == null )
                catError = Category.getRoot();
            else
                catError = Category.getInstance(defaultErrorCategory);

            if ( defaultCategory == null )
               cat = Category.getRoot();
            else
             cat = Category.getInstance(defaultCategory);
        } else {
            cat = Category.getInstance(categoryName);
        }



        Throwable th = event.getThrowable();
        // Even with stack traces off, the exception's toString is already part of messageText, so
        // the exception still shows in one line.
        if (!writeStackTraces)
            th = null;

        // the error category always gets the throwable, the regular one only when stack traces are enabled
        switch (event.getSeverity()) {
        // Severity 0 drops the event. 1000, 2000 and 3000 map to fatal, error and warn; 4000 and
        // 5000 map to info and debug. Any other number is logged as info.
        case 0:
            return;
        case 1000:
            if ( catError != null )
                catError.fatal(messageText, throwable);
            cat.fatal(messageText, th);
            return;

        case 2000:
            if ( catError != null )
                catError.error(messageText, throwable);
            cat.error(messageText, th);
            return;

        case 3000:
            if ( catError != null )
                catError.warn(messageText, throwable);
            cat.warn(messageText, th);
            return;

        case 4000:
            cat.info(messageText, th);
            return;

        case 5000:
            cat.debug(messageText, th);
            return;

        default:
            cat.info(messageText, th);
            return;
        }
    }

    /**
     * A null name gives an empty array. getInstance creates the category if log4j does not know it
     * yet. getAllAppenders lists only appenders attached to this category, and only FileAppender
     * instances, including subclasses, contribute their file names.
     */
    public String[] getLogFilePath(String loggerName) {
        if (loggerName ==null)
            return new String[0];

        Category cat = Category.getInstance(loggerName);
        ArrayList ret = new ArrayList();

        Enumeration enumeration = cat.getAllAppenders();
        while (enumeration.hasMoreElements()) {
            Object o = enumeration.nextElement();
            if (FileAppender.class.isAssignableFrom(o.getClass())) {
                ret.add(((FileAppender) o).getFile());
            }
        }
        return (String[]) ret.toArray(new String[0]);
    }

    public void destroy() {
    }

    private String log4jInitFile;
    /**
     * An absolute path is used as is. A relative path is resolved against the directory named by
     * the WASP location URL. If that location is empty, malformed or not a directory, or the file
     * does not exist, log4j is not configured here at all.
     */
    private void initLog4J() {
        if (log4jInitFile == null)
            return;
        
        String configLocation = Wasp.getWaspLocation();
        File configFile = null;

        File f = new File(log4jInitFile);
        if (f.isAbsolute()) {
            configFile = f;
        } else {
            File confBase = null;
            try {
                if (configLocation != null && configLocation.length() > 0)
                    confBase = new File(new URL(configLocation).getFile());
            } catch (MalformedURLException e) {
                cat.debug("error", e);
            }
            if (confBase != null && confBase.isDirectory()) {
                configFile = new File(confBase, log4jInitFile);
            }
        }

        // looks for log4j property file
        if (configFile != null && configFile.exists()) {
            try {
                // make log4j properties relative paths absolute
                modifyRelativePaths(configFile);
                // Runs after modifyRelativePaths so that log4j opens the rewritten absolute log
                // paths.
                PropertyConfigurator.configure(configFile.toURL());
            } catch (MalformedURLException e) {
               cat.error("Unable to initialize log4j.", e);
            }
        }
    }

    /** Rewrites relative appender file paths in the given log4j property file to absolute paths
     * under the WASP location and stores the file again if anything was changed.
     *
     * @param file
     */
    private static void modifyRelativePaths(File file) {
        try {
            if (file == null || ! file.exists()) return;

            Properties props = new Properties();
            FileInputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
            boolean modifyFile = false;
            // A null or malformed WASP location throws MalformedURLException. That is an
            // IOException, so the catch below ends the method and leaves the file untouched.
            String waspLocation = new URL(Wasp.getWaspLocation()).getPath();
            for (Iterator iKeys = props.keySet().iterator();iKeys.hasNext();) {
                String key = (String) iKeys.next();
                // Only keys shaped like "log4j.appender.R.File" are considered. With location path
                // "/opt/wasp/", the value "logs/a.log" becomes the absolute form of "/opt/wasp/" +
                // separator + "logs/a.log".
                if (key.startsWith(APPENDER_FILE_PROPERTY_PREFIX) && key.endsWith(APPENDER_FILE_PROPERTY_SUFFIX)) {
                    String currentFileName = props.getProperty(key);
                    File logFile = new File(currentFileName);
                    if (!logFile.isAbsolute()) {
                        // resolve the relative path against the WASP location
                        String generatedString = waspLocation + File.separator + currentFileName;
                        props.setProperty(key, new File(generatedString).getAbsolutePath());
                        modifyFile = true;
                    }
                }
            }
            // The file is written back only if at least one path was changed, so a file that
            // already uses absolute paths is left alone.
            if (modifyFile) {
                FileOutputStream out = new FileOutputStream(file);
                try {
                    props.store(out, null);
                } finally {
                    out.close();
                }
            }
        } catch (IOException ignore) { }
    }

    /**
     * Static counter shared by every adapter instance. Seeding it with the current time keeps ids
     * from separate runs apart.
     */
    private static long eventId = System.currentTimeMillis();
    private boolean writeStackTraces;

    /**
     * These two constants together select appender file keys in modifyRelativePaths.
     */
    public static final String APPENDER_FILE_PROPERTY_PREFIX = "log4j.appender.";
    public static final String APPENDER_FILE_PROPERTY_SUFFIX = ".File";

    public void init(Object configurable) {
        Log4JAdapterConfig config = (Log4JAdapterConfig) ((Configurable) configurable)
                .narrow(Log4JAdapterConfig.class);

        // The system property wins over the configured file name.
        log4jInitFile = System.getProperty("log4j.configuration", config.getInitLog4jFromFile());
        // A "file:/" URL is reduced to its path. If the URL is malformed, the configured value is
        // used instead, not the system property.
        if (log4jInitFile != null && log4jInitFile.startsWith("file:/")) {
            try {
                log4jInitFile = new URL(log4jInitFile).getFile();
            } catch (MalformedURLException e) {
                log4jInitFile = config.getInitLog4jFromFile();
            }
        }

        // log4j is configured before the category names are read. That way the info lines below
        // and the lookups in getLogFilePath see the new appenders.
        initLog4J();

        defaultCategory = config.getDefaultCategoryName();
        defaultErrorCategory = config.getDefaultErrorCategoryName();
        writeStackTraces = config.isWriteStackTraces();

        // A null default category yields an empty array, so nothing is logged for it.
        String[] fileLogs = getLogFilePath(defaultCategory);
        for (int i = 0; i < fileLogs.length; i++) {
            String fileLog = fileLogs[i];
            cat.info("Events Log File: " + fileLog);
        }
        String[] errorFileLogs = getLogFilePath(defaultErrorCategory);
        for (int i = 0; i < errorFileLogs.length; i++) {
            String fileLog = errorFileLogs[i];
            cat.info("Error Events Log File: " + fileLog);
        }
    }

}
