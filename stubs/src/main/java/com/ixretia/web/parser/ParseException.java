// Stand-in for the web-bean UI framework's (server core) error of a posted value that does not parse (unchecked:
// data types' webToObject are called without handling it).
package com.ixretia.web.parser;

public class ParseException extends RuntimeException {
    public ParseException(String message) { super(message); }
}
