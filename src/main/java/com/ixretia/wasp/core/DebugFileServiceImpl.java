/*
 * Serves a service's debug text file as an HTML page. The request path, minus a trailing "/debug",
 * picks a service connector from the registry; a missing service or one whose state is DISABLED
 * gets a status code and no page. The file location comes from the connector's root path or from
 * the Wasp location. The file is then streamed byte by byte: markup characters are escaped, and
 * blocks of lines that end in the CLOSE marker line are wrapped in divs that alternate between the
 * "first" and "second" classes.
 */
package com.ixretia.wasp.core;

import com.garnetor.debug.Category;
import com.garnetor.wasp.server.ServiceConnector;
import com.ixretia.wasp.ServiceManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.RawService;
import org.ixretia.wasp.webservice.ServiceState;

/**
 * Service that converts the content of a service debug file to html
 */
public class DebugFileServiceImpl implements RawService {
    protected static Category cat = Category.getCategory("com.ixretia.wasp.core.DebugFileServiceImpl");
    /**
     * For example "/svc/debug" becomes "/svc"; a path without the suffix is used unchanged.
     */
    private static String PATH_SUFFIX = "/debug";
    /**
     * Marker line that ends a block; it is matched against the file's bytes one at a time.
     */
    private static final byte[] closeLine;
    static {
        try {
            closeLine = "==== CLOSE ====================================================================="
                .getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not expected to run.
            throw new RuntimeWrappedException(e);
        }
    }

    public void process(Connection connection) {

        // Get the service path (suffix is removed)
        String path = connection.getURI().getPath();
        if (path.endsWith(PATH_SUFFIX))
            path = path.substring(0, path.length() - PATH_SUFFIX.length());

        // Get the service connector
        OutputMessage out = connection.getOutputMessage();
        try {
            // The cast requires the registry instance to be a ServiceManagerImpl; any other type
            // throws ClassCastException.
            ServiceManagerImpl serviceManager = (ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
            ServiceConnector connector = serviceManager.getConnector(path);
            if (connector == null && !path.endsWith("/")) {
                // the endpoint's path may end in "/", as that of the WSDL service does
                connector = serviceManager.getConnector(path + "/");
                // The path keeps the slash so that a file name built from it later also ends in
                // "_".
                if (connector != null) path = path + "/";
            }

            // 404 if not found
            if (connector == null) {
                out.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
                return;
            }

            // 503 if the service is in state 1
            if (connector.getService().getState() == ServiceState.DISABLED) {
                out.setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
                return;
            }

            // Create the path to debug file
            String filePath;
            if (connector.getRootPath() != null) {
                filePath = connector.getRootPath() + File.separator + "debug.txt";
            } else {
                // For example, path "/svc/a" gives the Wasp location followed by
                // "/debug_svc_a.txt".
                filePath = Wasp.getWaspLocation() + "/debug" + path.replace('/', '_') + ".txt";
            }

            // 404 if malformed URL
            try {
                // Either form must parse as a URL with a protocol; getFile then keeps only the
                // URL's file part for opening.
                URL url = new URL(filePath);
                filePath = url.getFile();
            } catch (MalformedURLException e) {
                out.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
                return;
            }

            // 404 if debug file doesn't exist
            FileInputStream debugFile;
            try {
                debugFile = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                out.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
                return;
            }

            // The inner try closes the file even when a read or write fails; the outer catch then
            // sets 503.
            try {
            out.setStatusCode(HttpURLConnection.HTTP_OK);
            out.setContentType("text/html");

            // Page header
            out.write(("<html>\r\n" +
                "<head>\r\n" +
                "<style>\r\n" +
                "  body { font-family: monospace; font-size: 13px; }\r\n" +
                "  .first { background-color: lightblue; }\r\n" +
                "  .second { background-color: lightyellow; }\r\n" +
                "</style>\r\n" +
                "</head>\r\n" +
                "<body>\r\n").getBytes("UTF-8"));

            byte[] buffer = new byte[2048];
            // A div opens only at the first content byte after state 0 or 2, so lines holding only
            // newlines never open one.
            int state = 0; // 0, 2 - no div open; 1 - div.first open; 3 - div.second open; 4 -> 0
            // closeLineNum counts the marker bytes matched so far; it lives outside the read loop,
            // so a marker split across two reads still matches.
            int i, closeLineNum = 0;
            int no;
            while ((no = debugFile.read(buffer, 0, buffer.length)) >= 0) {
                for (i = 0; i < no; i++) {
                    // Close </div> tag found
                    if (closeLineNum >= closeLine.length) {
                        out.write("\r\n</div>\r\n".getBytes("UTF-8"));
                        closeLineNum = 0;

                        // Update state
                        state++;
                        // State 3 plus one wraps to 0, so the next block opens a "first" div
                        // again.
                        if (state >= 4) state = 0;
                    }
                    // Increment position
                    else if (buffer[i] == closeLine[closeLineNum]) {
                        closeLineNum++;
                    } else {
                        closeLineNum = 0;
                    }

                    // New line found
                    if (buffer[i] == '\r') {
                        // skip <CR>
                    } else if (buffer[i] == '\n') {
                        // Each LF becomes a line break, while CR bytes are dropped, so CRLF and LF
                        // files give the same output.
                        out.write("<br>\r\n".getBytes("UTF-8"));
                    } else {
                        if (state == 0) {
                            out.write("<div class=\"first\">\r\n".getBytes("UTF-8"));
                            state++;
                        } else if (state == 2) {
                            out.write("<div class=\"second\">\r\n".getBytes("UTF-8"));
                            state++;
                        }

                        // A tab is written as four non-breaking spaces.
                        if (buffer[i] == '\t') {
                            out.write("&nbsp;&nbsp;&nbsp;&nbsp;".getBytes("UTF-8"));
                        } else if ((buffer[i] >= 0 && buffer[i] < ' ' && buffer[i] != '\t' && buffer[i] != 0x0A && buffer[i] != '\r') ||
                            buffer[i] == '<' || buffer[i] == '>' || buffer[i] == '&') {
                            // invalid character
                            out.write("&#".getBytes("UTF-8"));
                            // Only ASCII bytes get here; bytes of multi-byte UTF-8 characters are
                            // written as they are. For example, 0x01 gives "&#1;" and '<' "&#60;".
                            int n = buffer[i] & 0xFF;
                            out.write(Integer.toString(n).getBytes("UTF-8"));
                            out.write(';');
                        } else {
                            // Bytes of 0x80 and above are negative as Java bytes, so they fail the
                            // control-character test and are written as they are.
                            out.write(buffer[i]);
                        }
                    }
                }
            }

            } finally {
                debugFile.close();
            }

            // HTML page end
            out.write("\r\n</body></html>".getBytes("UTF-8"));
        } catch (IOException e) {
            // A read or write failure sets 503 for whatever response remains.
            out.setStatusCode(HttpURLConnection.HTTP_UNAVAILABLE);
        }
    }
}
