// Stand-in for the server core's view of a service endpoint's interceptor chain.
package org.ixretia.wasp.webservice;

import org.garnetor.wasp.interceptor.Interceptor;

public interface Interceptors {
    int size();

    Interceptor get(int index);

    int getDirection(int index);

    void remove(Interceptor interceptor);

    /** Removes the entry at the index. */
    void remove(int index);

    void insert(Interceptor interceptor, int direction);
}
