// Stand-in for the configuration core's conversion of a configurable to XML; configurables here are XML already.
package com.ixretia.wasp.config;

import com.garnetor.config.xml.XMLConfigurable;
import com.garnetor.config.xml.XMLConfigurator;

import org.garnetor.config.Configurable;
import org.w3c.dom.Element;

public class Configurable2XML {
    private final Configurable configurable;

    public Configurable2XML(Configurable configurable, XMLConfigurator configurator) {
        this.configurable = configurable;
    }

    /** A copy of the configurable's element. */
    public Element configurableToDOM(Object parent, Class iface) {
        return (Element) ((XMLConfigurable) configurable).getConfigElement().cloneNode(true);
    }
}
