/*
 * Encodes map entries with a String key and an Integer value by delegating each half to the shared
 * ObjectStorageImpl's string and integer methods. The write methods cast the Object they receive,
 * so an entry of another type raises ClassCastException instead of FileSystemException.
 * ObjectStorageImpl uses it for the other-rights map and as the rights map's inner codec.
 */
package com.ixretia.wasp.management.services.filesystem.serialization;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;

public class StringIntegerReaderWriter
    implements PairReaderWriter
{
     
    protected ObjectStorageImpl storage;

    public StringIntegerReaderWriter(ObjectStorageImpl storage) {
        this.storage = storage;
    }

    public Object readFirst(DataInputStream source) 
        throws FileSystemException
    {
        return storage.readString(source);
    }

    public Object readSecond(DataInputStream source) 
        throws FileSystemException
    {
        return storage.readInteger(source);
    }

    public void writeFirst(DataOutputStream target, Object object) 
        throws FileSystemException
    {
        storage.writeString(target, (String)object);
    }

    public void writeSecond(DataOutputStream target, Object object) 
        throws FileSystemException
    {
        storage.writeInteger(target, (Integer)object);
    }
}
