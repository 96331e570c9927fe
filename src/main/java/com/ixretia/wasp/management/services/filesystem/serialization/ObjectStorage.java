package com.ixretia.wasp.management.services.filesystem.serialization;

import com.ixretia.wasp.management.services.filesystem.PermissionRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

/**
 * Each write method lays down a tagged record that only the matching read method consumes, so a
 * stream must be read back with the same sequence of calls it was written with.
 */
public interface ObjectStorage {
    /**
     * Reads global info from the stream
     * @param stream stream to read from
     */
    public GlobalInfo readGlobalInfo(DataInputStream stream)
        throws FileSystemException;

    /**
     * Reads user info from the stream
     * @param stream stream to read from
     */
    public UserInfo readUserInfo(DataInputStream stream)
        throws FileSystemException;

    /**
     * Reads global quota from the stream
     * @param stream stream to read from
     */
    public GlobalQuota readGlobalQuota(DataInputStream stream)
        throws FileSystemException;
	
    /**
     * Reads user quota from the stream
     * @param stream stream to read from
     */
    public UserQuota readUserQuota(DataInputStream stream)
        throws FileSystemException;

    /**
     * Reads permission record from the stream
     * @param stream stream to read from
     */
    public PermissionRecord readPermissionRecord(DataInputStream stream)
        throws FileSystemException;
		
    /**
     * Writes global info to the stream
     * @param stream stream to write to
     * @param globalInfo global info to write
     */
    public void writeGlobalInfo(DataOutputStream stream, GlobalInfo globalInfo)
        throws FileSystemException;

    /**
     * Writes user info to the stream
     * @param stream stream to write to
     * @param userInfo user info to write
     */
    public void writeUserInfo(DataOutputStream stream, UserInfo userInfo)
        throws FileSystemException;
	
    /**
     * Writes global quota to the stream
     * @param stream stream to write to
     * @param globalQuota global quota to write
     */
    public void writeGlobalQuota(DataOutputStream stream, GlobalQuota globalQuota)
        throws FileSystemException;
	
    /**
     * Writes user quota to the stream
     * @param stream stream to write to
     * @param userQuota user quota to write
     */
    public void writeUserQuota(DataOutputStream stream, UserQuota userQuota)
        throws FileSystemException;

    /**
     * Writes permission record to the stream
     * @param stream stream to write to
     * @param permissionRecord permission record to write
     */
    public void writePermissionRecord(DataOutputStream stream, 
        PermissionRecord permissionRecord)
        throws FileSystemException;
}
