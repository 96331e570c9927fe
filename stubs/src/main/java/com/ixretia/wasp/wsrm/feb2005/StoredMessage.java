// Stand-in for the WS-RM (2005/02) engine's stored message: the SOAP message as it arrived (its MIME headers aside).
package com.ixretia.wasp.wsrm.feb2005;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class StoredMessage implements Externalizable {
    private byte[] content;

    public StoredMessage() {
    }

    public StoredMessage(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(content.length);
        out.write(content);
    }

    public void readExternal(ObjectInput in) throws IOException {
        content = new byte[in.readInt()];
        in.readFully(content);
    }

    public String toString() {
        return new String(content, java.nio.charset.StandardCharsets.UTF_8);
    }
}
