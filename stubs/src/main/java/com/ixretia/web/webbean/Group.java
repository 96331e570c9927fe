// Stand-in for the web-bean UI framework's (server core) group: a web bean holding others.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class Group extends WebBeanImpl {
    public Group(Context context) { super(context); }
}
