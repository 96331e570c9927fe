/*
 * Builds and reads the BasicAuth SOAP header, which carries the user name and password in Name and
 * Password child elements. The header is marked mustUnderstand, so a SOAP receiver that does not
 * process it must fault.
 */
package com.garnetor.wasp.security.soapauth;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderHelper;

public class BasicAuthHeaderElement extends AuthHeaderElement{
  protected String userName;
  protected String password;

  public BasicAuthHeaderElement(String name, String pass){
    userName = name;
    password = pass;
    authType = BASICAUTH_HEADER;
  }

  public String getUserName(){
    return userName;
  }

  public String getPassword(){
    return password;
  }

  /**
   * Writes the header into a new writer tokenizer taken from HeaderHelper. The enter and leave
   * calls must stay balanced, and next() is called only after the outer element is closed, just
   * before the writer is returned.
   */
  public Tokenizer getTokenizer() throws IOException, TokenizerException{
    HeaderHelper hh = HeaderHelper.getInstance();
    XMLWriterReader writer = hh.createWriterTokenizer();

    writer.enter(AuthConstants.HEADER_NS, "BasicAuth");
    writer.writeAttribute(AuthConstants.SOAPENV_NS, "mustUnderstand", "1" );

    writer.enter(null, "Name");
    writer.writeContent(userName);
    writer.leave();

    writer.enter(null, "Password");
    writer.writeContent(password);
    writer.leave();

    writer.leave();
    writer.next();
    return writer;
  }

  /**
   * Returns null when the message has no BasicAuth header. Otherwise it reads by fixed token
   * positions: two next() calls reach the Name content and three more reach the Password content,
   * so Name must come before Password with no other element between them.
   */
  public static BasicAuthHeaderElement getBasicAuthHeaderElement(Message message) 
        throws org.garnetor.xmlrpc.MultipleHeadersException, TokenizerException, IOException{
    Tokenizer tk = message.getHeader(new QName(AuthConstants.HEADER_NS, "BasicAuth"));

    if( tk == null )
            return null;

    tk.next();
    tk.next();
    String userName = tk.readContent();
    tk.next();
    tk.next();
    tk.next();
    String password = tk.readContent();
    return new BasicAuthHeaderElement(userName,password);
  }
}
