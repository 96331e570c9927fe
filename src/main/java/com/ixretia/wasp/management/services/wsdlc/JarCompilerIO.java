package com.ixretia.wasp.management.services.wsdlc;

import com.garnetor.debug.Category;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.garnetor.wasp.tools.CompilerIO;

public class JarCompilerIO implements CompilerIO {

    protected Map outputMap = new HashMap();


    /**
     * Return <code>PrintWriter</code> from to name of output file.
     *
     * @param relativePath Relative name of output file.
     * @return PrintWriter Writer for writing output.
     * @throws java.io.IOException thrown is there are any I/O problems.
     */
    public PrintWriter getWriter(String relativePath) throws IOException {
      
        ByteArrayOutputStream ouputStream = new ByteArrayOutputStream();
        outputMap.put(relativePath, ouputStream);
        return new PrintWriter(ouputStream);
    }

    /**
     * Return <code>OutputStream</code> from to name of output file.
     *
     * @param relativePath Relative name of output file.
     * @return OutputStream Stream for writing output.
     * @throws java.io.IOException thrown is there are any I/O problems.
     */
    public OutputStream getOutputStream(String relativePath) throws IOException {

        ByteArrayOutputStream ouputStream = new ByteArrayOutputStream();
        outputMap.put(relativePath, ouputStream);
        return ouputStream;
    }


    public byte[] getJarByteArray() throws IOException{
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        JarOutputStream jarOutputStream = new JarOutputStream(byteArrayOutputStream);

        Iterator it = outputMap.keySet().iterator();        
        while (it.hasNext()) {
            String filename = (String)it.next();
            // In jar file has to be path separate by slash
            String newFilename = filename.replace('\\', '/');
            JarEntry jarEntry = new JarEntry(newFilename);
            jarOutputStream.putNextEntry(jarEntry);
            jarOutputStream.write(((ByteArrayOutputStream)outputMap.get(filename)).toByteArray());
            jarOutputStream.closeEntry();            
            log.debug("New jar entry was added: " + filename);
        }
        jarOutputStream.close();   
        return byteArrayOutputStream.toByteArray();
    }


    //----------------------------------------------------------
    // LOG
    //----------------------------------------------------------

    private static Category log = Category.getCategory( JarCompilerIO.class.getName() );

}
