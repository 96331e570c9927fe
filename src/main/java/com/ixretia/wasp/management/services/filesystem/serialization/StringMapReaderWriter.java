/*
 * Encodes map entries whose key is a String and whose value is a nested map, written as its own
 * MAP block whose entries use the mapReaderWriter given at construction. In ObjectStorageImpl that
 * inner codec is the String-to-Integer one.
 */
package com.ixretia.wasp.management.services.filesystem.serialization;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;

public class StringMapReaderWriter
    implements PairReaderWriter
{
    protected ObjectStorageImpl storage;
    protected PairReaderWriter mapReaderWriter;

    public StringMapReaderWriter(
        ObjectStorageImpl storage,
        PairReaderWriter mapReaderWriter
    ) {
        this.storage = storage;
        this.mapReaderWriter = mapReaderWriter;
    }

    public Object readFirst(DataInputStream source) 
        throws FileSystemException
    {
        return storage.readString(source);
    }

    public Object readSecond(DataInputStream source) 
        throws FileSystemException
    {
        // A fresh map is created for each entry, so a null inner map written with count -1 comes
        // back as an empty map, not null.
        Map result = new HashMap();
        storage.readMap(result, source, mapReaderWriter);
        return result;
    }

    public void writeFirst(DataOutputStream target, Object object) 
        throws FileSystemException
    {
        storage.writeString(target, (String)object);
    }

    public void writeSecond(DataOutputStream target, Object object) 
        throws FileSystemException
    {
        storage.writeMap(target, (Map)object, mapReaderWriter);
    }
}
