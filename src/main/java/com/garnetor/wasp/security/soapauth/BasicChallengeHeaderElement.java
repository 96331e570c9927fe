/*
 * Builds and reads the BasicChallenge SOAP header, which carries one Realm child and is marked
 * mustUnderstand, in the authentication header namespace.
 */
package com.garnetor.wasp.security.soapauth;

import javax.xml.namespace.QName;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.XMLWriterReader;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.header.HeaderHelper;

public class BasicChallengeHeaderElement extends AuthHeaderElement{
  /**
   * The empty default is always replaced by the constructor argument.
   */
  protected String realm = "";

  public BasicChallengeHeaderElement(String r){
    realm = r;
    authType = BASICCHALLENGE_HEADER;
  }

  public String getRealm(){
    return realm;
  }

  /**
   * Serializes the challenge into a new writer from HeaderHelper; the inner Realm element is
   * closed before the outer one, and next() runs just before the writer is returned.
   */
  public org.garnetor.xml.Tokenizer getTokenizer() throws java.io.IOException, org.garnetor.xml.TokenizerException{
    HeaderHelper hh = HeaderHelper.getInstance();
    XMLWriterReader writer = hh.createWriterTokenizer();

    writer.enter(AuthConstants.HEADER_NS, "BasicChallenge");
    writer.writeAttribute(AuthConstants.SOAPENV_NS, "mustUnderstand", "1" );

    writer.enter(null, "Realm");
    writer.writeContent(realm);
    writer.leave();

    writer.leave();
    writer.next();
    return writer;
  }

  /**
   * Looks up the BasicChallenge header and returns null when it is absent. Two next() calls step
   * to the Realm content, so Realm must be the first child.
   */
  public static BasicChallengeHeaderElement getBasicAuthHeaderElement(Message message) 
        throws org.garnetor.xmlrpc.MultipleHeadersException, org.garnetor.xml.TokenizerException, java.io.IOException{
    Tokenizer tk = message.getHeader(new QName(AuthConstants.HEADER_NS, "BasicChallenge"));

    if( tk == null )
            return null;

    tk.next();
    tk.next();
    String realm = tk.readContent();
    return new BasicChallengeHeaderElement(realm);
  }
}
