package org.garnetor.wasp.wsdl;

/**
 * Defines the types of attachments.
 * <p>
 * The following attachment types are defined:
 * <ul>
 * <li><code>MIME</code> SOAP attachment references to
 * <ul>
 * <li><code>swaRef</code> element</li>
 * <li><code>href</code> attribute</li>
 * </ul>
 * </li>
 * <li><code>MIME</code> unreferenced attachments</li>
 * <li><code>DIME</code></li>
 * </ul>
 * These constants define the way in which SOAP attachments are treated.
 */
public final class AttachmentType {

    /**
     * An attachment is represented as a MIME attachment part which is referenced
     * in the SOAP message body via the <code>swaRef</code> element.
     */
    public static final AttachmentType MIME_SWA_REF = new AttachmentType( "MIME swaRef" );

    /**
     * An attachment is represented as a MIME attachment part which is referenced
     * in the SOAP message body via the <code>href</code> attribute.
     */
    public static final AttachmentType MIME_HREF = new AttachmentType( "MIME href" );

    /**
     * An attachment is represented as a MIME attachment part which is NOT referenced
     * within the SOAP message body.
     */
    public static final AttachmentType MIME_UNREFERENCED = new AttachmentType( "MIME unreferenced" );

    /**
     * A SOAP attachment is represented as a DIME record.
     */
    public static final AttachmentType DIME = new AttachmentType( "DIME" );

    /**
     * An attachment is represented as a MIME attachment part which is referenced
     * in the SOAP message body via an <code>xop:Include</code> element (MTOM/XOP).
     */
    public static final AttachmentType MTOM = new AttachmentType( "MTOM" );

    /**
     * Set only in the constructor and never reassigned, so each constant keeps its label for the
     * life of the class.
     */
    private String value;

    /**
     * Private constructor.<p>
     * @param value  string representation of the attachment type
     */
    private AttachmentType( String value ) {
        this.value = value;
    }

    /**
     * Returns the string representation of this attachment type.<p>
     * @return   string representation of attachment.<p> 
     */
    public String toString() {
        // The label is for display only: equals is not overridden and the constructor is private,
        // so the five constants are the only instances and compare by identity, not by this
        // string.
        return this.value;
    }
}
