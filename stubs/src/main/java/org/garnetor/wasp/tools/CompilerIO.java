// Stand-in for the tools' output of generated files: a writer or stream per file, by its path relative to the
// output (e.g. "a/b/Ping.java").
package org.garnetor.wasp.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public interface CompilerIO {

    PrintWriter getWriter(String relativePath) throws IOException;

    OutputStream getOutputStream(String relativePath) throws IOException;
}
