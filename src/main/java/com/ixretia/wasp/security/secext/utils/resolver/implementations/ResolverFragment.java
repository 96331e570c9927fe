/*
 * Resolves a same-document "#id" reference by asking WSIdResolver for the element with that id, in
 * the document that owns the reference attribute. The element found is wrapped as signature input.
 * engineCanResolveURI admits only bare fragments, and engineResolveURI does the lookup. It throws
 * a resolver exception when no element matches.
 */
package com.ixretia.wasp.security.secext.utils.resolver.implementations;

import com.ixretia.wasp.security.ws.impl.WSIdResolver;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Resolves same-document references "#id" to the element found by WSIdResolver: by a wsu:Id,
 * a ds, xenc or other known Id attribute, not only by attributes typed ID.
 */
public class ResolverFragment extends ResourceResolverSpi {

    public boolean engineIsThreadSafe() {
        return true;
    }

    public boolean engineCanResolveURI(ResourceResolverContext context) {
        // "#a" is accepted, but "#" alone and XPointer forms such as "#xpointer(id('a'))" are
        // refused.
        return context.uriToResolve != null && context.uriToResolve.startsWith("#")
                && !context.uriToResolve.startsWith("#xpointer(") && context.uriToResolve.length() > 1;
    }

    public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException {
        // The document is reached through the attribute's owner element, so context.attr must
        // belong to an element.
        Document doc = context.attr.getOwnerElement().getOwnerDocument();
        // The leading "#" is dropped, so "#body" looks up the id "body".
        Element selected = WSIdResolver.getElementById(doc, context.uriToResolve.substring(1));
        if (selected == null) {
            throw new ResourceResolverException("signature.Verification.MissingID",
                    new Object[]{context.uriToResolve.substring(1)}, context.attr, context.baseUri);
        }
        XMLSignatureInput result = new XMLSignatureInput(selected);
        // Comments are left out, as XML Signature requires for a bare fragment reference.
        result.setExcludeComments(true);
        result.setMIMEType("text/xml");
        // The source URI is the base URI with the fragment appended, for example base "msg.xml"
        // and "#body" give "msg.xml#body".
        result.setSourceURI(context.baseUri != null ? context.baseUri.concat(context.uriToResolve) : context.uriToResolve);
        return result;
    }
}
