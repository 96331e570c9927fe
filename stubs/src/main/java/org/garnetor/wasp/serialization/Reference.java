// Stand-in for the serialization framework: a parameter read as a reference, resolved to its value after the message.
package org.garnetor.wasp.serialization;

public interface Reference {
    Object getObjectValue();
}
