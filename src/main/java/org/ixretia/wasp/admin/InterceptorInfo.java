package org.ixretia.wasp.admin;

/**
 * An interceptor of an endpoint's chain: its repository name, direction (1 request, 2 response, 3 both)
 * and position.
 */
public class InterceptorInfo {
    public String name;
    public int direction;
    public int position;

    public InterceptorInfo() {
    }

    public InterceptorInfo(String name, int direction, int position) {
        this.name = name;
        this.direction = direction;
        this.position = position;
    }
}
