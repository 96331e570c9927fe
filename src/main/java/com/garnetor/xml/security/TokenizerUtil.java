/*
 * Walks XML tokenizers while counting element depth, so a handler can process the direct children
 * of an element and anything it leaves unread is skipped. constructChildrenElements drives a
 * TokenizerProcessor over each child, and getSignature scans forward to the first XML-DSig
 * element.
 */
package com.garnetor.xml.security;

import java.io.IOException;

import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.security.SignatureException;

/**
 *
 * Tokenizer utility functions.
 * Tokenizer states used here: 1 = end of document, 2 = start element,
 * 3 = end element, 4 = content.
 */
public class TokenizerUtil {

      
      /**
       * Depth rises on start→start and start→content, and falls on content→end and end→end.
       * Example for <A><B>x</B></A> starting on A: B start makes 1, x makes 2, </B> makes 1, </A>
       * makes 0.
       */
      public static byte tokenizerNext(Tokenizer source, int[] deep) throws IOException, TokenizerException {
            byte oldState = source.currentState();
            byte newState = source.next();

            if (oldState == 2){
                  if (newState == 2){
                        deep[0]++;
                  } else if (newState == 4) {
                        deep[0]++;
                  }
            } else if (oldState == 4){
                  if (newState != 2 && newState != 4  && newState == 3){
                        deep[0]--;
                  }
            }else if (oldState == 3){
                  if (newState != 2 && newState != 4 && newState == 3){
                        deep[0]--;
                  }
            }
            return newState;
      }

      /**
       * Skips at most one content token, such as whitespace, and fails if the next token is then
       * not a start tag.
       */
      public static byte nextToStartToken(Tokenizer source, int[] deep) throws TokenizerException, IOException{
            byte state = tokenizerNext(source, deep);
            if (state == 4){
                  state = tokenizerNext(source, deep);
            }
            if (state != 2){
                  throw new TokenizerException("can't reach startToken state");
            }
            return state;
      }

      /**
       * Constuct the children using the given handler.
       * @param handler the handler to process the element token.
       * @param source the Tokenizer to process.
       * @throws SignatureException signature exception during construct children.
       */
      public static void constructChildrenElements(TokenizerProcessor handler, Tokenizer source) throws SignatureException {
            int[] deep = new int[1];
            deep[0] = 0;
            try{
                  byte state = nextToStartToken(source, deep);
                  // The depth at the first child becomes the baseline; siblings are the start tags
                  // met again at this depth.
                  int deepCycle = deep[0];

                  while (state == 2){
                        // Handlers move the tokenizer without updating deep, so they must end on
                        // their element's end tag, which leaves the count balanced.
                        handler.constructElement(source);
                        
                        // skip to the end of the current element if the handler left it unread
                        if(source.currentState()==2) {
                              // An unhandled child is skipped by advancing until its end tag is
                              // reached back at the baseline depth.
                              state = tokenizerNext(source, deep);
                              while(deep[0] > deepCycle || (deep[0] == deepCycle && state != 3)){
                                    state = tokenizerNext(source, deep);
                              }
                        }
                        
                        // Advances past the child's end tag and any text after it; the loop stops
                        // on the next sibling's start tag or, once depth drops, on the parent's
                        // end tag.
                        state = tokenizerNext(source, deep);
                        while (deep[0] > deepCycle || (deep[0] == deepCycle && state == 4)) {
                              state = tokenizerNext(source, deep);
                        }
                  }
            }catch(Exception e){
                  throw new SignatureException("Error constructing element. " + (e.getMessage() ==  null ? "" : e.getMessage()), e);
            }
      }



      /**
       * Returns the same tokenizer, now positioned on the first start tag in the XML-DSig
       * namespace, or null once end of document is reached.
       */
      public static Tokenizer getSignature(Tokenizer tokenizer) throws TokenizerException, IOException{
            byte state = tokenizer.currentState();

            while (state != 1){
                  if (state == 2){
                        String namespace = tokenizer.getNamespace();
                        if (namespace != null && namespace.equals("http://www.w3.org/2000/09/xmldsig#")) return tokenizer;
                  }
                  state = tokenizer.next();
            }
            return null;
      }


}
