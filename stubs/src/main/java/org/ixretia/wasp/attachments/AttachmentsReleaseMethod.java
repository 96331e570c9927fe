// Stand-in for the engine's choice (call context "wasp.attachments.release.method") of when a received message's
// attachments are released: when no attachment stream is open, or once all attachments were used.
package org.ixretia.wasp.attachments;

public final class AttachmentsReleaseMethod {
    public static final AttachmentsReleaseMethod NO_OPEN_ATTACHMENT_STREAM = new AttachmentsReleaseMethod("NO_OPEN_ATTACHMENT_STREAM");
    public static final AttachmentsReleaseMethod ALL_ATTACHMENTS_USED = new AttachmentsReleaseMethod("ALL_ATTACHMENTS_USED");

    private final String name;

    private AttachmentsReleaseMethod(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
