/*
 * Serializes filesystem usage info, quotas and permission records to and from Data streams in a
 * tagged binary format, where each value is preceded by an int tag from SystemTypes and
 * checkObjectType rejects a mismatched tag on read. Composite objects nest these tags: a global or
 * user record writes its own tag, then the shared FS_INFO or QUOTA block, then any extra user
 * fields, so reads must consume fields in exactly the order the matching write produced them. Maps
 * are written as a MAP tag, an entry count and alternating keys and values, encoded by a
 * PairReaderWriter that calls back into this instance. Every IOException is logged on cat and
 * rethrown wrapped in a FileSystemException.
 */
package com.ixretia.wasp.management.services.filesystem.serialization;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.services.filesystem.PermissionRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.FileSystemInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.Quota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

public class ObjectStorageImpl
    implements ObjectStorage
{
    /**
     * Logging category shared by all instances; each caught IOException is logged here before it
     * is wrapped.
     */
    protected static Category cat = Category.getCategory(
        "com.ixretia.wasp.management.services.filesystem.ObjectStorageImpl");

    /**
     * Codec for String keys with Integer values, used directly for the other-rights map and as the
     * inner codec of sMsiRW.
     */
    protected StringIntegerReaderWriter siRW = 
        new StringIntegerReaderWriter(this);
    protected StringStringReaderWriter ssRW = 
        new StringStringReaderWriter(this);
    /**
     * Declared after siRW so that siRW is already assigned when this initializer runs; moving it
     * above would pass null as the nested codec. Handles String keys whose values are themselves
     * String-to-Integer maps.
     */
    protected StringMapReaderWriter sMsiRW = 
        new StringMapReaderWriter(this, siRW);

    /**
     * Returns silently on a match; otherwise throws with both tags named through
     * SystemTypes.typeToString plus the stream's string form. For example, present 161 against
     * expected 162 reports a String found where an Integer was expected.
     */
    public void checkObjectType(
        int present, int expected, 
        DataInputStream source)
        throws FileSystemException
    {
        if(present != expected)
        {
            throw new FileSystemException(
                "Expecting " 
                + SystemTypes.typeToString(expected) + " object in " 
                + "the stream" + ":" + source + " BUT found " 
                + SystemTypes.typeToString(present) + " object");
        }
    }
    
    /**
     * Fills the caller's object in place, so readGlobalInfo and readUserInfo can pass their own
     * subtype. After the FS_INFO tag it expects directories and files as ints, then free and used
     * as longs: 24 bytes.
     */
    public void readFSInfo(
        FileSystemInfo result, DataInputStream source) 
        throws FileSystemException
    {
        try {
            int type = source.readInt();
            checkObjectType(type, SystemTypes.FS_INFO, source);
            result.directories = source.readInt();
            result.files = source.readInt();
            result.free = source.readLong();
            result.used = source.readLong();
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }                                                   
    }
                 
    /**
     * Fills the caller's quota in place. After the QUOTA tag the order is maxDirectories (int),
     * maxDiskUsage (long), maxFileLength (long), maxFiles (int), 24 bytes, and it must match
     * writeQuota.
     */
    public void readQuota(
        Quota result, DataInputStream source) 
        throws FileSystemException
    {
        try {
            int type = source.readInt();
            checkObjectType(type, SystemTypes.QUOTA, source);

            result.maxDirectories = source.readInt();
            result.maxDiskUsage = source.readLong();
            result.maxFileLength = source.readLong();
            result.maxFiles = source.readInt();
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    public String readString(DataInputStream source) 
        throws FileSystemException
    {
        try {
            int type = source.readInt();
            checkObjectType(type, SystemTypes.STRING, source);
            int length = source.readInt();
            // writeString encodes null as length -1, so a null string round-trips as null.
            if(length < 0) {
                return null;
            }
            // Each char was written as two bytes, so "ab" occupies the tag, the length 2 and four
            // bytes of chars, 12 bytes in all.
            char[] array = new char[length];
            for(int i=0; i<array.length; i++) {
                array[i] = source.readChar();
            }
            return new String(array);
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * Undoes writeInteger, where a lone -1 would be ambiguous. A first int other than -1 is the
     * value itself. A first -1 is followed by a second int: -1 means the value -1, and anything
     * else means null. For example, ints 162, -1, 0 read as null; 162, -1, -1 read as -1; and 162,
     * 7 read as 7 with no second int.
     */
    public Integer readInteger(DataInputStream source)
        throws FileSystemException
    {
        try {
            int type = source.readInt();
            checkObjectType(type, SystemTypes.INT, source);
            int first =  source.readInt();
            if(first == -1) {
                int second = source.readInt();
                if(second == -1)
                {
                   return new Integer(-1);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                return new Integer(first);
            }
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * Adds entries to the caller's map instead of replacing it, decoding each key with
     * reader.readFirst and each value with readSecond. A later duplicate key overwrites an earlier
     * one. A count of -1, which writeMap uses for a null map, runs the loop zero times, so a null
     * map reads back as empty.
     */
    public void readMap(Map map, DataInputStream source, 
        PairReaderWriter reader)
        throws FileSystemException
    {
        try {
            int type = source.readInt();
            checkObjectType(type, SystemTypes.MAP, source);
            int length = source.readInt();
            for(int i=0; i<length; i++) {
                Object first = reader.readFirst(source);
                Object second = reader.readSecond(source);
                map.put(first, second);
            }
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }


    public void writeFSInfo(
        DataOutputStream target, FileSystemInfo fileSystemInfo) 
        throws FileSystemException
    {
        try {
            /* write type */
            target.writeInt(SystemTypes.FS_INFO);
            target.writeInt(fileSystemInfo.directories);
            target.writeInt(fileSystemInfo.files);
            target.writeLong(fileSystemInfo.free);
            target.writeLong(fileSystemInfo.used);
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * Must keep readQuota's field order; changing one side alone shifts every later field.
     */
    public void writeQuota(
        DataOutputStream target, Quota quota) 
        throws FileSystemException
    {
        try {
            /* write type */
            target.writeInt(SystemTypes.QUOTA);
            target.writeInt(quota.maxDirectories);
            target.writeLong(quota.maxDiskUsage);
            target.writeLong(quota.maxFileLength);
            target.writeInt(quota.maxFiles);
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * A null string leaves length at -1, so the loop does not run and no chars follow the count.
     */
    public void writeString(DataOutputStream target, String s) 
        throws FileSystemException
    {
        try {
            target.writeInt(SystemTypes.STRING);
            int length = -1;
            if(s != null) {
                length = s.length();
            }
            target.writeInt(length);
            for(int i=0; i<length; i++) {
               target.writeChar(s.charAt(i));
            }
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * Every value takes one int except -1 and null, which take two: null writes -1 then 0, and -1
     * writes -1 then -1. This lets readInteger tell them apart after it sees the first -1.
     */
    public void writeInteger(DataOutputStream target, Integer integer)
        throws FileSystemException
    {
        try {
            target.writeInt(SystemTypes.INT);
            if(integer == null)
            {
                target.writeInt(-1);
                target.writeInt(0);
            }
            else
            {
                int first = integer.intValue();
                target.writeInt(first);
                if(first == -1)
                {
                    target.writeInt(-1);
                }
            }
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * A null map writes count -1 and no entries. Entries follow the map's iteration order, each
     * written as key then value, so it must be read back with the same kind of PairReaderWriter.
     */
    public void writeMap(DataOutputStream target, Map inMap, 
        PairReaderWriter writer)
        throws FileSystemException
    {
        try {
            target.writeInt(SystemTypes.MAP);
            int length = -1;
            if(inMap != null) {
                length = inMap.size();
            }
            target.writeInt(length);
            if(inMap != null) {
                for(Iterator it=inMap.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry entry = (Map.Entry)it.next();
                    Object o1 = entry.getKey();
                    Object o2 = entry.getValue();
                    writer.writeFirst(target, o1);
                    writer.writeSecond(target, o2);
                }
            }
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * Two tags precede the data, GLOBAL_INFO here and FS_INFO checked inside readFSInfo, so a
     * GlobalInfo occupies 32 bytes.
     */
    public GlobalInfo readGlobalInfo(DataInputStream stream)
        throws FileSystemException
    {
        try {
            /* read type */
            int type = stream.readInt();
            checkObjectType(type, SystemTypes.GLOBAL_INFO, stream);
            GlobalInfo result = new GlobalInfo();
            readFSInfo(result, stream);
            return result;
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * Same layout as GlobalInfo under a USER_INFO tag, followed by download and upload as longs,
     * 48 bytes in all.
     */
    public UserInfo readUserInfo(DataInputStream stream)
        throws FileSystemException
    {
        try {
            /* read type */
            int type = stream.readInt();
            checkObjectType(type, SystemTypes.USER_INFO, stream);
            UserInfo result = new UserInfo();
            readFSInfo(result, stream);
            result.download = stream.readLong();
            result.upload = stream.readLong();
            return result;
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }
	
    public GlobalQuota readGlobalQuota(DataInputStream stream)
        throws FileSystemException
    {
        try {
            /* read type */
            int type = stream.readInt();
            checkObjectType(type, SystemTypes.GLOBAL_QUOTA, stream);
            GlobalQuota result = new GlobalQuota();
            readQuota(result, stream);
            return result;
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * Like readGlobalQuota under a USER_QUOTA tag, with download and upload longs after the quota
     * block.
     */
    public UserQuota readUserQuota(DataInputStream stream)
        throws FileSystemException
    {
        try {
            /* read type */
            int type = stream.readInt();
            checkObjectType(type, SystemTypes.USER_QUOTA, stream);
            UserQuota result = new UserQuota();
            readQuota(result, stream);
            result.download = stream.readLong();
            result.upload = stream.readLong();
            return result;
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * The record has no tag of its own. It is three consecutive MAP blocks that must be read in
     * writePermissionRecord's order: owners (String to String), rights (String to a map of String
     * to Integer), then other rights (String to Integer). The constructor receives them in a
     * different order from the one they are read in. FileSystemExceptions from readMap pass
     * through unchanged.
     */
    public PermissionRecord readPermissionRecord(DataInputStream source)
        throws FileSystemException
    {
        Map fileOwners = new HashMap();
        Map fileRights = new HashMap();
        Map otherRights = new HashMap();

        readMap(fileOwners, source, ssRW);
        readMap(fileRights, source, sMsiRW);
        readMap(otherRights, source, siRW);
        return new PermissionRecord(fileRights, otherRights, 
            fileOwners);
    }

    public void writeGlobalInfo(DataOutputStream stream, GlobalInfo globalInfo)
        throws FileSystemException
    {
        try {
            /* write type */
            stream.writeInt(SystemTypes.GLOBAL_INFO);
            writeFSInfo(stream, globalInfo);
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    public void writeUserInfo(DataOutputStream stream, UserInfo userInfo)
        throws FileSystemException
    {
        try {
            /* write type */
            stream.writeInt(SystemTypes.USER_INFO);
            writeFSInfo(stream, userInfo);
            stream.writeLong(userInfo.download);
            stream.writeLong(userInfo.upload);
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    public void writeGlobalQuota(
        DataOutputStream stream, GlobalQuota globalQuota)
        throws FileSystemException
    {
        try {
            /* write type */
            stream.writeInt(SystemTypes.GLOBAL_QUOTA);
            writeQuota(stream, globalQuota);
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    public void writeUserQuota(
        DataOutputStream stream, UserQuota userQuota) 
        throws FileSystemException
    {
        try {
            /* write type */
            stream.writeInt(SystemTypes.USER_QUOTA);
            writeQuota(stream, userQuota);
            stream.writeLong(userQuota.download);
            stream.writeLong(userQuota.upload);
        } catch(IOException e) {
            cat.error("Unable to read FSInfo",e);
            throw new FileSystemException("Unable to read FSInfo",e);
        }
    }

    /**
     * Writes the maps in the order readPermissionRecord reads them; a null map from the record is
     * written with count -1 and reads back empty.
     */
    public void writePermissionRecord(
        DataOutputStream target, PermissionRecord permissionRecord)
        throws FileSystemException
    {
        Map map = permissionRecord.getFileOwnersMap();
        writeMap(target, map, ssRW);
        map = permissionRecord.getFileRightsMap();
        writeMap(target, map, sMsiRW);
        map = permissionRecord.getOtherRightsMap();
        writeMap(target, map, siRW);
    }
}
