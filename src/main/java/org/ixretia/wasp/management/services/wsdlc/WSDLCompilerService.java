/*
 * Compiles a WSDL given either as a URL or as an attachment's data, writes the result into the
 * output attachment and reports failures as WSDLCompilerException.
 */
package org.ixretia.wasp.management.services.wsdlc;

import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.types.MessageAttachment;

public interface WSDLCompilerService {

    public void executeUrl(String wsdlUrl, MessageAttachment output, CompilerSettings settings) throws WSDLCompilerException;

    public void executeAttach(MessageAttachment wsdlAttachment, MessageAttachment output, CompilerSettings settings) throws WSDLCompilerException;
}
