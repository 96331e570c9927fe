// Stand-in for the web-bean UI framework's (server core) local session: the values of one level of the task stack.
package com.ixretia.web;

public interface LocalSession extends Session {
}
