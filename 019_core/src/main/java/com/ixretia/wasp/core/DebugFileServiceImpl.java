/*
 * Serves a service's debug text file as an HTML page. process strips a trailing "/debug" from the
 * request path and looks up the matching connector in the registry. It picks the file under the
 * connector's root path, or a per-path file under the WASP location, and streams it byte by byte.
 * Markup characters are escaped, and blocks separated by a marker line are wrapped in two
 * alternating coloured div classes. A missing connector or file gives 404; a disabled service or
 * an I/O failure gives 503.
 */
package com.ixretia.wasp.core;

import com.garnetor.debug.Category;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.server.ServiceConnector;
import com.ixretia.wasp.ServiceManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.Wasp;
import org.ixretia.wasp.webservice.RawService;

public class DebugFileServiceImpl implements RawService
{
    protected static Category cat = Category.getCategory("com.ixretia.wasp.core.DebugFileServiceImpl");

    /**
     * Trailing part of the request path that selects the debug view; it is removed so the rest
     * matches a connector path, e.g. "/demo/Hello/debug" becomes "/demo/Hello".
     */
    private static String PATH_SUFFIX = "/debug";

    /**
     * Byte form of the marker line that ends a block in the debug file; the scan in process
     * matches input against it one byte at a time.
     */
    private static final byte[] closeLine;
    static
    {
        try
        {
            closeLine = "==== CLOSE =====================================================================".getBytes(Constants.UTF_8);
        }
        catch (UnsupportedEncodingException e)
        {
            // Wrapping makes class initialization fail rather than leave the marker unset.
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Process request by this service.
     *
     * @param connection connection
     */
    public void process(Connection connection)
    {
        String path = connection.getURI().getPath();

        if (path.endsWith(PATH_SUFFIX)) {
            path = path.substring(0, path.length() - PATH_SUFFIX.length());
        }

        OutputMessage out = connection.getOutputMessage();

        try {

            ServiceManagerImpl serviceManager = (ServiceManagerImpl) Context.getInstance("org.ixretia.wasp.webservice.IRegistry");
            ServiceConnector connector = serviceManager.getConnector(path);

            if (connector == null) {
                out.setStatusCode(404);
                return;
            }

            // state 1 means the service is disabled
            if (connector.getService().getState() == 1)
            {
                out.setStatusCode(503);
                return;
            }

            String filePath;

            // With a root path the file is debug.txt inside it; otherwise the path's slashes
            // become underscores, so "/demo/Hello" reads "<location>/debug_demo_Hello.txt".
            if (connector.getRootPath() != null)
            {
                filePath =  connector.getRootPath() + File.separator + "debug.txt";
            }
            else
            {
                filePath = Wasp.getWaspLocation() + "/debug" + path.replace('/', '_') + ".txt";
            }

            try {
                // The built string must parse as a URL (for example with a file: scheme); only its
                // file part is opened, and a string that does not parse is answered with 404.
                URL url = new URL(filePath);
                filePath = url.getFile();
            }
            catch (MalformedURLException e)
            {
                out.setStatusCode(404);
                return;
            }

            FileInputStream debugFile;
            try
            {
                debugFile = new FileInputStream(filePath);

            }
            catch (FileNotFoundException e)
            {
                out.setStatusCode(404);
                return;
            }

            out.setStatusCode(200);
            out.setContentType("text/html");
            out.write(("<html>\r\n" +
                    "<head>\r\n" +
                    "<style>\r\n" +
                    "  body { font-family: monospace; font-size: 13px; }\r\n" +
                    "  .first { background-color: lightblue; }\r\n" +
                    "  .second { background-color: lightyellow; }\r\n" +
                    "</style>\r\n" +
                    "</head>\r\n" +
                    "<body>\r\n").getBytes(Constants.UTF_8));

            byte[] buffer = new byte[2048];
            int length;

            // state cycles 0 to 3: at 0 or 2 the next printable byte opens a "first" or "second"
            // div and moves to 1 or 3, and each completed marker closes the open div and advances,
            // wrapping 4 back to 0. closeLineNum counts marker bytes matched in a row.
            int state = 0;
            int closeLineNum = 0;
            try
            {
            while ((length = debugFile.read(buffer, 0, buffer.length)) >= 0)
            {
                for (int i = 0; i < length; i++)
                {
                    // A full match is acted on only at the byte after the marker; that byte is not
                    // compared with the marker's first byte, and the count restarts at 0.
                    if (closeLineNum >= closeLine.length)
                    {
                        out.write("\r\n</div>\r\n".getBytes(Constants.UTF_8));
                        closeLineNum = 0;
                        state++;
                        if (state >= 4)
                        {
                            state = 0;
                        }
                    }
                    else
                    if (buffer[i] == closeLine[closeLineNum])
                    {
                        closeLineNum++;
                    }
                    else
                    {
                        closeLineNum = 0;
                    }

                    // Carriage returns are dropped and line feeds become <br>, so CRLF and LF
                    // files render alike; a line feed never opens a div.
                    if (buffer[i] != '\r')
                    {
                        if (buffer[i] == '\n')
                        {
                            out.write("<br>\r\n".getBytes(Constants.UTF_8));
                        }
                        else
                        {
                            if (state == 0)
                            {
                                out.write("<div class=\"first\">\r\n".getBytes(Constants.UTF_8));
                                state++;
                            }
                            else
                            if (state == 2)
                            {
                                out.write("<div class=\"second\">\r\n".getBytes(Constants.UTF_8));
                                state++;
                            }

                            if (buffer[i] == '\t')
                            {
                                // A tab becomes four non-breaking spaces so indentation survives
                                // in HTML.
                                out.write("&nbsp;&nbsp;&nbsp;&nbsp;".getBytes(Constants.UTF_8));
                            }
                            else
                            if (buffer[i] >= 0 && buffer[i] < 32 && buffer[i] != '\t' && buffer[i] != '\n' && buffer[i] != '\r' ||
                                buffer[i] == '<' ||
                                buffer[i] == '>' ||
                                buffer[i] == '&')
                            {
                                // Control bytes and the three markup characters reach here and
                                // become numeric references, e.g. '<' (60) is written as "&#60;";
                                // bytes of 128 and above are negative in Java, fail the >= 0 test
                                // and are copied as they are.
                                out.write("&#".getBytes(Constants.UTF_8));
                                int n = buffer[i];
                                n = n & 0xff;
                                out.write(Integer.toString(n).getBytes(Constants.UTF_8));
                                out.write((int) ';');
                            }
                            else
                            {
                                out.write(buffer[i]);
                            }
                        }
                    }
                }

            }

            }
            finally
            {
                // Closing in finally releases the file even when writing to the connection fails.
                debugFile.close();
            }

            out.write("\r\n</body></html>".getBytes(Constants.UTF_8));
        }
        catch (IOException e)
        {
            // A read or write failure, including one after the page has started, ends here.
            out.setStatusCode(503);
        }

    }

}
