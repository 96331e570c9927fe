/*
 * Wraps one log4j Logger per instance and forwards each logging and level-check call to it
 * unchanged. Instances come only from the static factories, which build a new wrapper on every
 * call without caching, so two categories with the same name are separate objects over the same
 * named log4j logger.
 */
package com.garnetor.debug;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * The logging category the server parts write to; every call is handed on to the log4j 1.2 logger of
 * the same name.
 */
public class Category {
    private final Logger logger;

    /**
     * Protected, so code outside the package and its subclasses must go through the static
     * factories.
     */
    protected Category(Logger logger) {
        this.logger = logger;
    }

    /**
     * No cache: each call allocates a new wrapper, so compare categories by getName rather than by
     * identity.
     */
    public static Category getCategory(String name) {
        return new Category(Logger.getLogger(name));
    }

    /**
     * Uses the fully qualified class name, so this class itself would give the category
     * "com.garnetor.debug.Category".
     */
    public static Category getCategory(Class clazz) {
        return getCategory(clazz.getName());
    }

    public static Category getInstance(String name) {
        return getCategory(name);
    }

    public static Category getRoot() {
        return new Category(Logger.getRootLogger());
    }

    public String getName() {
        return logger.getName();
    }

    /**
     * Lets callers skip building costly message strings when debug output would be dropped anyway.
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(Object message, Throwable t) {
        logger.debug(message, t);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(Object message, Throwable t) {
        logger.info(message, t);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void warn(Object message, Throwable t) {
        logger.warn(message, t);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(Object message, Throwable t) {
        logger.error(message, t);
    }

    public void fatal(Object message) {
        logger.fatal(message);
    }

    public void fatal(Object message, Throwable t) {
        logger.fatal(message, t);
    }

    /**
     * Returns log4j's enumeration of the appenders attached to this logger itself; appenders
     * inherited from ancestor loggers are not included.
     */
    public Enumeration getAllAppenders() {
        return logger.getAllAppenders();
    }
}
