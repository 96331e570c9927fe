/*
 * Resolves a signature reference URI into a tokenizer over its target. A "#id" fragment is
 * searched for in the given document, while any other URI is fetched in full with a transport GET
 * and then tokenized from memory.
 */
package com.garnetor.xml.security;

import com.garnetor.xml.ReaderTokenizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.security.SignatureException;

/**
 *
 * UriResolver.
 */
public class UriResolver {
      
      /**
       *
       * @param uri URI to resolve.
       * @param defaultDocument Tokenizer containing document.
       * @return Tokenizer of resolved uri
       * @throws SignatureException signature exception during resolve uri.
       */
      public static Tokenizer resolve(String uri, Tokenizer defaultDocument) throws SignatureException{
            try{
                  if (isFragmentOnly(uri)){
                        // The leading "#" is dropped, so "#body" looks for an element whose
                        // unqualified "id" attribute equals "body".
                        String id = uri.substring(1);
                        byte state;
                        while (true){
                              state = defaultDocument.next();
                              // end of document
                              if (state == 1){
                                    throw new SignatureException("Error resolving URI. Fragment " + id + " not found.");
                              }
                              // start element
                              if (state == 2){
                                    Token token = new Token();
                                    defaultDocument.readToken(token);
                                    String tempId = token.getAttributeValue(null, "id");
                                    // Returns the caller's own tokenizer, left on the matching
                                    // start tag; the tokens read before it have been consumed.
                                    if (tempId != null && tempId.equals(id)) return defaultDocument;
                              }
                        }
                        
                        
                  } else {
                        byte[] sourceBytes = getBytes(uri);
                        ReaderTokenizer tk = new ReaderTokenizer(new ByteArrayInputStream(sourceBytes));
                        // Steps past the first token so the returned tokenizer starts at the
                        // fetched document's content.
                        tk.next();
                        return tk;
                  }
            } catch (Exception e) {
                  // A not-found SignatureException thrown above is also caught here and wrapped
                  // again, so its message carries the prefix twice.
                  throw new SignatureException("Error resolving URI. " + (e.getMessage() ==  null ? "" : e.getMessage()), e);
            }
      }
      
      /**
       *  If uri is fragment only (only for resolve on local document)
       */
      private static boolean isFragmentOnly(String uri){
            if (uri.startsWith("#")) return  true;
            else return false;
      }
      
      
      /**
       * Reads the whole response into memory in 2048-byte chunks until read returns -1;
       * zero-length reads are skipped.
       */
      private static byte[] getBytes(String location) throws MalformedURLException, IOException{
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            
            Endpoint endpoint = new Endpoint(location);
            ClientConnection conn = endpoint.newConnection(TransportMethod.GET);
            
            InputStream in = (InputStream) ((Connection) conn).getInputMessage();
            byte[] ret;
            try {
                  byte[] buf = new byte[2048];
                  int l;
                  while((l = in.read(buf, 0, buf.length)) != -1){
                        if (l > 0)  bo.write(buf, 0, l);
                  }
                  ret = bo.toByteArray();
            } finally {
                  // The input stream is closed even if reading fails; the byte stream is only
                  // closed on success.
                  in.close();
            }
            bo.close();
            return ret;
      }
      
}
