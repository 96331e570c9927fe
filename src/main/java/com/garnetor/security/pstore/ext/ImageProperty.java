package com.garnetor.security.pstore.ext;

/**
 * A user's image (JPEG bytes), a property of the user store.
 */
public class ImageProperty implements java.io.Serializable {

    private byte[] image;

    public ImageProperty(byte[] image) {
        this.image = image;
    }

    public byte[] getImage() {
        return image;
    }
}
