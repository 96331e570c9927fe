/*
 * Lazy MessageAttachment whose headers and data are fetched from the owning ClientAttachments on
 * first read. Every setter marks the handle loaded, and every getter calls load while it is not,
 * which lets resolveAttachment fill the fields through those same setters. The three nested
 * subclasses differ only in how matches recognises their AttachmentPart and in which of getId,
 * getLocation or getPartName returns a value; the other two return null.
 */
package com.ixretia.wasp.client;

import com.ixretia.wasp.util.AttachmentIdHelper;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.soap.AttachmentPart;

import org.garnetor.wasp.types.MessageAttachment;

/* 
 * A class used as implementation/extension of an abstract class MessageAttachment.
 * Two more fields are added:
 * clientAttachments is used to delegate fetching the attachment to the servent.
 * alreadyLoaded indicates, that the attachment has been fetched to the client.
 */
abstract class ClientMessageAttachment extends MessageAttachment {
    /**
     * Becomes true once any field is set or a load starts, and never goes back, so resolution is
     * attempted at most once per handle.
     */
    private boolean alreadyLoaded = false;
    private ClientAttachments clientAttachments;

    ClientMessageAttachment(ClientAttachments clientAttachments) {
        this.clientAttachments = clientAttachments;
    }


    public void setData(InputStream attachmentStream) throws IOException {
        super.setData(attachmentStream);
        alreadyLoaded = true;
    }

    public void setContentType(String contentType) throws IOException {
        super.setContentType(contentType);
        alreadyLoaded = true;
    }


    public void setContentId(String contentId) throws IOException {
        super.setContentId(contentId);
        alreadyLoaded = true;
    }

    public void setContentLocation(String location) throws IOException {
        super.setContentLocation(location);
        alreadyLoaded = true;
    }

    /**
     * Each getter follows one pattern: trigger a single load, then return the inherited value.
     */
    public InputStream getData() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return super.getData();
    }

    public String getContentType() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return super.getContentType();
    }

    public String getContentId() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        return super.getContentId();
    }

    public String getContentLocation() throws IOException {
        if (!alreadyLoaded) {
            load();
        }
        // Reads the inherited contentLocation field directly instead of calling the superclass
        // getter.
        return contentLocation;
    }


    private void load() throws IOException {
        if (alreadyLoaded) {
            return;
        }

        // Set before resolving, so the setters called during resolution do not start a second
        // load. If resolution throws, later getters return whatever the superclass holds without
        // trying again.
        alreadyLoaded = true;
        clientAttachments.resolveAttachment(this);
    }

    // Strategy pattern, overriden by subclasses of this class
    protected abstract boolean matches(AttachmentPart ap);

    /**
     * Default for the reference kinds a subclass does not use; GetClientAttachments treats a
     * handle as positional only when getLocation is not null.
     */
    protected String getId() {
        return null;
    }

    protected String getLocation() {
        return null;
    }

    protected String getPartName() {
        return null;
    }

    public String toString() 
    {
        return "ClientMessageAttachment";
    }


    static class IdClientMessageAttachment extends ClientMessageAttachment {
        private String id;

        public IdClientMessageAttachment(ClientAttachments clientAttachments, String id) {
            super(clientAttachments);
            this.id = id;
        }

        // Strategy pattern
        protected boolean matches(AttachmentPart ap) {
            // Compares against the part's Content-ID with "cid:" removed, so "cid:part1" and
            // "part1" both match id "part1"; a part without a Content-ID never matches.
            String partId = ap.getContentId();
            partId = ClientAttachments.removeCidPrefix(partId);
            return id.equals(partId);
        }
        protected String getId() {
            return id;
        }
        public String toString() {
            return super.toString() + " id="+getId();
        }
    }

    static class LocationClientMessageAttachment extends ClientMessageAttachment {
        private String location;

        public LocationClientMessageAttachment(ClientAttachments clientAttachments, String location) {
            super(clientAttachments);
            this.location = location;
        }

        // Strategy pattern
        protected boolean matches(AttachmentPart ap) {
            // Exact string comparison with the part's Content-Location; a part without one never
            // matches.
            String loc = ap.getContentLocation();
            return location.equals(loc);
        }
        protected String getLocation() {
            return location;
        }
        public String toString() {
            return super.toString()+ " location="+getLocation();
        }
    }
    
    static class PartNameClientMessageAttachment extends ClientMessageAttachment {
        private String partName;

        public PartNameClientMessageAttachment(ClientAttachments clientAttachments, String partName) {
            super(clientAttachments);
            this.partName = partName;
        }

        protected boolean matches(AttachmentPart ap) {
            String contentId = ap.getContentId();
            // A null Content-ID leaves no part name to compare, so the part is skipped.
            if (contentId == null)
                return false;
            // The handle matches when its partName equals the name AttachmentIdHelper derives from
            // the Content-ID.
            String partInContentId = AttachmentIdHelper.extractPartName(contentId);
            return partName.equals(partInContentId);
        }
        protected String getPartName() {
            return partName;
        }
        public String toString() {
            return super.toString()+ " partName="+getPartName();
        }
    }

}
