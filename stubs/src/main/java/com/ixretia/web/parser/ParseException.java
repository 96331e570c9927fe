// Stand-in for the web-bean UI framework's (server core) error of a posted value that does not parse.
package com.ixretia.web.parser;

import com.ixretia.web.WebException;

public class ParseException extends WebException {
    public ParseException(String message) { super(message); }
}
