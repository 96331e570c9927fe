// Stand-in for the server core's mark of an exception whose error the user has already been told of.
package org.garnetor.util;

public interface UserErrorNotificationStatus {
    void setUserErrorReported(boolean userErrorReported);

    boolean getUserErrorReported();
}
