// Stand-in for the server core's WSDL repository: reads WSDL files (URLs, or "resource:" names on the class
// path) with wsdl4j. A file that can't be opened is an IOException, a file that isn't WSDL a WSDLException.
package org.garnetor.wasp.wsdl;

import com.garnetor.wsdl.util.WSDLUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

import org.xml.sax.SAXException;

public class WSDLRepository {
    public Definition getDefinition(String location) throws WSDLException, IOException, SAXException {
        URL url;
        if (location.startsWith("resource:")) {
            url = WSDLRepository.class.getClassLoader().getResource(location.substring(9).replaceFirst("^/+", ""));
            if (url == null) throw new FileNotFoundException(location);
        } else {
            url = new URL(location);
        }
        try (InputStream in = url.openStream()) {
            // only checks that the file can be read
        }
        return WSDLUtil.readWSDL((String) null, url.toExternalForm());
    }
}
