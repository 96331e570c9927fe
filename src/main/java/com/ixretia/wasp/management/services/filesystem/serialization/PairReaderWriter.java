/*
 * Defines how one map entry is encoded: the First methods handle the key and the Second methods
 * the value. ObjectStorageImpl's readMap and writeMap call them for each entry, key before value.
 */
package com.ixretia.wasp.management.services.filesystem.serialization;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;

public interface PairReaderWriter {
    public Object readFirst(DataInputStream source) throws FileSystemException;

    public Object readSecond(DataInputStream source) 
        throws FileSystemException;

    public void writeFirst(DataOutputStream target, Object object) 
        throws FileSystemException;

    public void writeSecond(DataOutputStream target, Object object) 
        throws FileSystemException;
}
