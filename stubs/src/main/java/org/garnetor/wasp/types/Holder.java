// Stand-in for the runtime's holder of an in-out parameter value.
package org.garnetor.wasp.types;

public interface Holder {
    /** The class of the held value. */
    Class getValueClass();

    Object getObjectValue();

    void setObjectValue(Object value);
}
