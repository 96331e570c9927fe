// Stand-in for the web-bean UI framework's (server core) task: one console page, built into the output page.
package com.ixretia.web;

import com.ixretia.web.webbean.Page;

public interface Task {
    void process(Context context, Page page) throws WebException;
}
