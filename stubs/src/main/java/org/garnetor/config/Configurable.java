// Stand-in for the server core's configuration entry: one settings element that narrows to a config interface.
package org.garnetor.config;

import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;

public interface Configurable {
    /** A proxy of the interface whose getters and setters read and write this entry's child elements. */
    Object narrow(Class iface);

    String getName();

    Configurable getParent();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    void addVetoableChangeListener(VetoableChangeListener listener);

    void removeVetoableChangeListener(VetoableChangeListener listener);
}
