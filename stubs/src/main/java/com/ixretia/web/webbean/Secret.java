// Stand-in for the web-bean UI framework's (server core) password input.
package com.ixretia.web.webbean;

import com.ixretia.web.Context;

public class Secret extends Input {
    public Secret(Context context) { super(context); }

    protected String inputType() { return "password"; }
}
