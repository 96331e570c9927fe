// Stand-in for the server core's class spaces by name; packages here load from the server's own class path.
package com.garnetor.wasp;

public class ClassSpaceHelper {
    public static ClassSpace getClassSpace(String name) {
        return new ClassSpace(ClassSpaceHelper.class.getClassLoader());
    }
}
