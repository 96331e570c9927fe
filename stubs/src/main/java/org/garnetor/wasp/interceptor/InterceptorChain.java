// Stand-in for the server core's interceptor chain: interceptors (by instance, or by name from the
// InterceptorRepository) with their directions (1 request, 2 response, 3 both), run in order.
package org.garnetor.wasp.interceptor;

import com.garnetor.wasp.interceptor.InterceptorRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.transport.Connection;
import org.garnetor.wasp.Context;

public class InterceptorChain {
    public static final int REQUEST = 1, RESPONSE = 2;

    private final List<Object[]> entries = new ArrayList<>();

    /** Adds the interceptor registered under the name to the end of the chain. */
    public synchronized void add(String name, int direction) {
        entries.add(new Object[] {name, direction});
    }

    public synchronized void add(String name, int direction, int position) {
        entries.add(Math.min(Math.max(position, 0), entries.size()), new Object[] {name, direction});
    }

    /** Puts the interceptor at the start of the chain. */
    public synchronized void insert(Interceptor interceptor, int direction) {
        entries.add(0, new Object[] {interceptor, direction});
    }

    /** Removes every entry of the interceptor (by equals). */
    public synchronized void remove(Interceptor interceptor) {
        for (int i = entries.size() - 1; i >= 0; i--)
            if (interceptor != null && interceptor.equals(get(i))) entries.remove(i);
    }

    public synchronized void remove(int index) {
        entries.remove(index);
    }

    public synchronized int size() {
        return entries.size();
    }

    /** The interceptor at the index; one named after a repository entry that is gone is null. */
    public synchronized Interceptor get(int index) {
        Object o = entries.get(index)[0];
        if (o instanceof Interceptor) return (Interceptor) o;
        InterceptorRepository r = (InterceptorRepository) Context.getInstance(InterceptorRepository.class.getName());
        return r == null ? null : r.getInterceptor((String) o);
    }

    /** The repository name of the entry at the index, or null for an interceptor added as an object. */
    public synchronized String getName(int index) {
        Object o = entries.get(index)[0];
        return o instanceof String ? (String) o : null;
    }

    public synchronized int getDirection(int index) {
        return (Integer) entries.get(index)[1];
    }

    /**
     * Runs the transport interceptors of the direction in order: REQUEST before the service, and the
     * response-only ones after it.
     */
    public void intercept(Connection connection, int direction) throws StopProcessingException, IOException {
        for (int i = 0; i < size(); i++) {
            Interceptor in = get(i);
            int d = getDirection(i);
            boolean runs = direction == REQUEST ? (d & REQUEST) != 0 : d == RESPONSE;
            if (runs && in instanceof TransportInterceptor) ((TransportInterceptor) in).intercept(connection, this, i);
        }
    }
}
