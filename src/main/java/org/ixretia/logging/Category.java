package org.ixretia.logging;

import org.apache.log4j.Logger;

/**
 * The logging category of the consoles and tools; it has the API of com.garnetor.debug.Category.
 */
public class Category extends com.garnetor.debug.Category {
    private Category(Logger logger) {
        super(logger);
    }

    public static Category getCategory(String name) {
        return new Category(Logger.getLogger(name));
    }

    public static Category getCategory(Class clazz) {
        return getCategory(clazz.getName());
    }

    public static Category getInstance(String name) {
        return getCategory(name);
    }

    public static Category getRoot() {
        return new Category(Logger.getRootLogger());
    }
}
