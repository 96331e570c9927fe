package com.garnetor.wasp.config;

/**
 * A name and value pair of the settings (e.g. <properties><name>..</name><value>..</value></properties>).
 */
public interface Property {

    public String getName();

    public void setName(String name);

    public String getValue();

    public void setValue(String value);
}
