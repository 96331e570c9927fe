/*
 * Encodes map entries whose key and value are both Strings, each written as a tagged string
 * through the shared ObjectStorageImpl, so either may be null and reads back as null. Objects
 * given to the write methods are cast to String. ObjectStorageImpl uses it for the file-owners
 * map.
 */
package com.ixretia.wasp.management.services.filesystem.serialization;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;

public class StringStringReaderWriter
    implements PairReaderWriter
{
     
    protected ObjectStorageImpl storage;

    public StringStringReaderWriter(ObjectStorageImpl storage) {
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
        return storage.readString(source);
    }

    public void writeFirst(DataOutputStream target, Object object) 
        throws FileSystemException
    {
        storage.writeString(target, (String)object);
    }

    public void writeSecond(DataOutputStream target, Object object) 
        throws FileSystemException
    {
        storage.writeString(target, (String)object);
    }

}
