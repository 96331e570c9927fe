// Stand-in for the server core's interface of the running server, registered as "org.ixretia.wasp.Wasp".
package org.ixretia.wasp;

public interface IWasp {
    boolean isWsiCompliant();

    /** The XML protocols of endpoints that name none. */
    String[] getDefaultXMLProtocols();

    /** Whether MIME attachments are referred to by href in the SOAP body (call context "use.href.in.body.for.mime"). */
    final class UseHrefInBodyValue {
        public static final UseHrefInBodyValue ALWAYS = new UseHrefInBodyValue();
        public static final UseHrefInBodyValue NEVER = new UseHrefInBodyValue();

        private UseHrefInBodyValue() {
        }
    }
}
