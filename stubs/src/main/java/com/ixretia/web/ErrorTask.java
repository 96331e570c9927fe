// Stand-in for the web-bean UI framework's (server core) error task: builds the page for an error a task threw.
package com.ixretia.web;

import com.ixretia.web.webbean.Page;

public interface ErrorTask {
    void process(Context context, Page page, Throwable th) throws WebException;
}
