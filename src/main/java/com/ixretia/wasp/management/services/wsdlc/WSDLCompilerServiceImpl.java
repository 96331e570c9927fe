/*
 * Compiles a WSDL document into a jar held in memory and hands the jar bytes back through a
 * message attachment. executeAttach copies the attachment's stream into a temporary .wsdl file,
 * turns its path into a file URL and delegates to executeUrl, deleting the file afterwards even
 * when compilation fails. executeUrl builds a fresh compiler from the context factory and gives it
 * the definition from the shared repository, an endpoint on the same URL and the caller's
 * settings. It routes every generated file into a JarCompilerIO, then writes the packed jar into
 * the output attachment. Any other exception is wrapped in WSDLCompilerException.
 */
package com.ixretia.wasp.management.services.wsdlc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.wsdlc.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.ixretia.wasp.management.services.wsdlc.CompilerSettings;
import org.ixretia.wasp.management.services.wsdlc.WSDLCompilerService;

public class WSDLCompilerServiceImpl implements WSDLCompilerService {

    /**
     * Looked up once when the class loads and shared by every instance and call.
     */
    private static WSDLRepository wsdlRepo = (WSDLRepository)Context.getInstance("org.garnetor.wasp.wsdl.WSDLRepository");


    public WSDLCompilerServiceImpl() {
    }


    public void executeUrl(String wsdlUrl, MessageAttachment output, CompilerSettings settings) throws WSDLCompilerException {

        try {

            // A new compiler per call keeps one request's settings and output sink off the next.
            WSDLCompilerFactory wf = (WSDLCompilerFactory) Context.getInstance("org.garnetor.wasp.tools.wsdlc.WSDLCompilerFactory");
            WSDLCompiler compiler = wf.newWSDLCompiler();

            compiler.setDefinition( wsdlRepo.getDefinition( wsdlUrl ) );
            // The endpoint uses the same URL that the definition was loaded from.
            Endpoint endpoint = new Endpoint( wsdlUrl );
            compiler.setEndpoint( endpoint );

            // A null settings object fails here with a NullPointerException, which the catch below
            // wraps.
            applySettings(compiler, settings);

            // Must be set before process() so that every generated file lands in this in-memory
            // map.
            JarCompilerIO compilerIO = new JarCompilerIO();
            compiler.setCompilerIO(compilerIO);

            // Process the WSDL definition
            compiler.process();
            
            // Set output Jar byte array to out attachment
            setOutputAttachment(compilerIO.getJarByteArray(), output);

        } catch (Exception e) {
            // Compiler exceptions, including the null-output one from setOutputAttachment, pass
            // through unchanged; anything else is wrapped with its message.
            if( e instanceof WSDLCompilerException )
                throw (WSDLCompilerException)e;
            else {
                throw new WSDLCompilerException( "Error during compiling, " + e.getMessage() , e );
            }
        }
    }

    //
    // Apply settings on WSDL Compiler
    //
    private void applySettings(WSDLCompiler compiler, CompilerSettings settings) {
        compiler.setOutputBackends(settings.outputBackends);
        compiler.setGeneratingAllTypes(settings.generateAllTypes);
        compiler.setIfacesPackage(settings.iFacePackageName);
        compiler.setTypesGeneratingMode(settings.typesGeneratingMode);
    }

    //
    // Compile a WSDL document passed as a message attachment
    //
    public void executeAttach(MessageAttachment wsdlAttachment, MessageAttachment output, CompilerSettings settings) throws WSDLCompilerException {
        try {
            if(wsdlAttachment == null) {
                throw new WSDLCompilerException("Wsdl message attachment is null");
            }
            File wsdlFile = getWsdlFile(wsdlAttachment.getData());
            if(wsdlFile == null) {
                throw new WSDLCompilerException("Cannot resolve wsdl message attachment");
            }
            // A file URL lets executeUrl load the temporary copy through the same repository path
            // as a remote WSDL.
            String url = wsdlFile.toURL().toExternalForm();
            try {
                executeUrl(url, output, settings);
            } finally {
                // Runs in finally so the temporary file is removed whether compilation succeeds or
                // throws; the delete result is ignored.
                wsdlFile.delete();
            }
                
        } catch (Exception e) {
            if( e instanceof WSDLCompilerException )
                throw (WSDLCompilerException)e;
            else {
                throw new WSDLCompilerException( "Error during compiling, " + e.getMessage() , e );
            }
        }
    }

    //
    // Create temp file for input attachment
    //
    private File getWsdlFile(InputStream inputStream) throws IOException, FileNotFoundException {
        // Created in the default temp directory; createTempFile adds its own unique part after the
        // timestamp prefix.
        File tempWsdlFile = File.createTempFile("tempwsdl" + System.currentTimeMillis(), ".wsdl");
        byte[] buffer = new byte[1024];
        int bytesRead ;
        FileOutputStream fileOutputStream = null;
        boolean written = false;
        try {
            fileOutputStream = new FileOutputStream(tempWsdlFile);
            // Stops once read returns -1 at end of stream, or 0.
            while ((bytesRead = inputStream.read(buffer, 0, 1024)) > 0){
                fileOutputStream.write(buffer, 0, bytesRead);
            }
            fileOutputStream.close();
            // If reading or writing throws first, the finally block closes the stream quietly and
            // deletes the partial file before the exception propagates.
            written = true;
        } finally {
            if (!written) {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                tempWsdlFile.delete();
            }
        }

        return tempWsdlFile;
    }

    private void setOutputAttachment(byte [] byteArray, MessageAttachment output) throws IOException, WSDLCompilerException {
        // Checked only after compilation has already run, so a null output still costs a full
        // compile.
        if(output != null) {
            output.setData(new ByteArrayInputStream(byteArray));
        } else {
            throw new WSDLCompilerException("Output message attachment instance is null");
        }
    }


}
