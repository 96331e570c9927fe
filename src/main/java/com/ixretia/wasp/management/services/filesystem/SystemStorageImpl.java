package com.ixretia.wasp.management.services.filesystem;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.services.filesystem.serialization.ObjectStorageImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

public class SystemStorageImpl 
    extends ObjectStorageImpl
    implements SystemStorage {
    
    /**
     * Logger used by the File-based read/write wrappers and by getQuota(String) to record failures
     * before rethrowing.
     */
    protected static Category cat = Category.getCategory("com.ixretia.wasp.management.services.filesystem.SystemStorageImpl");
     
    /**
     * Supplies the root directory that anchors the info and quota files, and the default quotas
     * written when a file does not exist yet.
     */
    protected FileSystem fs;

    /**
     * Maps a path string to its ReentrantMutex; shared by all threads and guarded by its own
     * monitor. Entries are added on first lock and nothing in this class removes them.
     */
    protected HashMap mutexes;
            
    public SystemStorageImpl(FileSystem fs) {
        this.fs = fs;
        mutexes = new HashMap();
    }

    /**
     * The map is consulted and filled under its monitor so two threads asking for a new path get
     * the same mutex. down() is called after leaving the monitor, so a thread waiting on one path
     * does not block lookups for other paths.
     */
    protected void lock(File file) {
        ReentrantMutex mutex;
       
        synchronized (mutexes) {
            String path = file.getPath();
            mutex = (ReentrantMutex) mutexes.get(path);
            if (mutex == null) {
                mutex = new ReentrantMutex();
                mutexes.put(path, mutex);
            }
        }
        mutex.down(); 
    }
    
    
    /**
     * Precondition: lock must already have been called for the same path, otherwise the map has no
     * entry and mutex is null when up() is called.
     */
    protected void unlock(File file) {
        ReentrantMutex mutex;
        synchronized (mutexes) {
            mutex = (ReentrantMutex) mutexes.get(file.getPath());
        }
        mutex.up();
    }
      
    protected String getGlobalInfoFileName() {
        return ".INFO.fs";
    }
    
    /**
     * A null user id becomes the empty string, so it maps to "..INFO.fs"; the user id goes into
     * the file name as given.
     */
    protected String getUserInfoFileName(String userId) {
        if (userId == null)
            userId = "";
        return "." + userId + ".INFO.fs";
    }
    
    protected String getPermissionFileName() {
        return ".PERM.fs";
    }
    
    protected String getGlobalQuotaFileName() {
        return ".QUOTA.fs";
    }
    
    /**
     * Same naming scheme as the user info file; a null user id yields "..QUOTA.fs".
     */
    protected String getUserQuotaFileName(String userId) {
        if (userId == null)
            userId = "";
        return "." + userId + ".QUOTA.fs";
    }
    
    /**
     * Info files sit in the parent of the given directory, not inside it: a root of /data/fs gives
     * /data/.INFO.fs.
     */
    protected File getInfoFile(File directory, String infoFileName) {
        return new File(directory.getParentFile(), infoFileName);
    }
    
    /**
     * One permission file per directory, shared by every entry in it; records inside are keyed by
     * the entry's name.
     */
    protected File getPermissionFile(File file) {
        return new File(file.getParent(), getPermissionFileName());
    }     
    
    /**
     * Resolves exactly like getInfoFile, so quota files share the root's parent directory with the
     * info files.
     */
    protected File getQuotaFile(File directory, String infoFileName) {
        return new File(directory.getParentFile(), infoFileName);
    }
    
    /**
     * Missing info is created with zero usage and the default global quota's maxDiskUsage, then
     * persisted. free is not read from disk but recomputed on every call from the current quota:
     * maxDiskUsage 1000 and used 250 give free 750.
     */
    public GlobalInfo getInfo() throws FileSystemException {
        File file = null;
        GlobalInfo info = null;
        try {
            file = getInfoFile(fs.getRoot(), getGlobalInfoFileName());
            lock(file);
            if (file.exists()) {
                info = readGlobalInfo(file);
            } else {
                file.createNewFile();
                info = new GlobalInfo(0, fs.getDefaultGlobalQuota().maxDiskUsage, 0, 0);
                writeGlobalInfo(file, info);
            }
            // getQuota takes the quota file's mutex while the info mutex is still held, so the
            // lock order is info then quota.
            info.free = getQuota().maxDiskUsage - info.used;
        } catch (Exception e) {
            throw new FileSystemException("Error:", e);
        } finally {
            // file stays null if resolving the path failed, so unlock is skipped when lock was
            // never reached.
            if (file != null) {
                unlock(file);
            }
        }
        return info;
    }
    
    public void setInfo(GlobalInfo info) throws FileSystemException {
        File file = null;
        try {
            file = getInfoFile(fs.getRoot(), getGlobalInfoFileName());
            lock(file);
            if (file.exists()) {
                file.createNewFile();
            }
            // writeGlobalInfo opens a FileOutputStream, which creates the file if absent and
            // truncates it otherwise, so the whole record is replaced.
            writeGlobalInfo(file, info);
        } catch (Exception e) {
            throw new FileSystemException("Error:", e);
        } finally {
            if (file != null) {
                unlock(file);
            }
        }
    }
    
    /**
     * Works like getInfo() but per user. The default record starts at zero usage with the default
     * user quota's maxDiskUsage. Only IOException from creating the file is wrapped here;
     * FileSystemException from reading, writing or getQuota(userId) passes through unchanged.
     */
    public UserInfo getInfo(String userId) throws FileSystemException {
        File file = null;
        UserInfo info = null;
        try {
            file = getInfoFile(fs.getRoot(), getUserInfoFileName(userId));
            lock(file);
            if (file.exists()) {
                info = readUserInfo(file);
            } else {
                try {
                    file.createNewFile();
                    UserQuota def = fs.getDefaultUserQuota();
                    info = new UserInfo(0, def.maxDiskUsage, 0, 0, 0, 0);
                    writeUserInfo(file, info);
                } catch (IOException e) {
                    throw new FileSystemException("Error:", e);
                }
            }
            // free is recomputed from this user's quota, which is itself created with defaults if
            // its file is absent.
            info.free = getQuota(userId).maxDiskUsage - info.used;
        } finally {
            if (file != null) {
                unlock(file);
            }
        }
        return info;
    }
    
    /**
     * The stored record fully replaces any earlier one for the user, because writeUserInfo
     * truncates the file.
     */
    public void setInfo(String userId, UserInfo info) throws FileSystemException {
        File file = null;
        try {
            file = getInfoFile(fs.getRoot(), getUserInfoFileName(userId));
            lock(file);
            if (file.exists()) {
                file.createNewFile();
            }
            writeUserInfo(file, info);
        } catch (Exception e) {
            throw new FileSystemException("Error:", e);
        } finally {
            if (file != null) {
                unlock(file);
            }
        }
    }
        
    /**
     * Returns the record for the directory containing file, creating and persisting an empty
     * record if none exists. setFile stores the backing file on the record so
     * updatePermissionRecord can later write it back to the same place.
     */
    public PermissionRecord getPermissionRecord(File file) throws FileSystemException {
        File rightsFile = null;
        PermissionRecord result = null;
        try {
            rightsFile = getPermissionFile(file);
            lock(rightsFile);
            if (!rightsFile.exists()) {
                rightsFile.createNewFile();
                result = new PermissionRecord();
                writePermissionRecord(rightsFile, result);
            } else {
                result = readPermissionRecord(rightsFile);
            }
            result.setFile(rightsFile);
        } catch (IOException e) {
            throw new FileSystemException("Error:", e);
        } finally {
            if (rightsFile != null) {
                unlock(rightsFile);
            }
        }        
        return result;
    }
    
    /**
     * Looks up rights by user id and the file's own name within its directory's shared record; the
     * record's file handle is not locked after this returns.
     */
    public int getPermissions(File file, String userId) throws FileSystemException {
        PermissionRecord result = getPermissionRecord(file);
        return result.getRights(userId, file.getName());
    }
    
    /**
     * getPermissionRecord locks the same path again while it is held here. This relies on the
     * mutex letting the holding thread re-acquire it. Holding the outer lock keeps the
     * read-modify-write atomic against other callers of these methods.
     */
    public void setPermissions(File file, String userId, int permissions) throws FileSystemException {
        File lockFile = null;
        
        try {
            lockFile = getPermissionFile(file);
            lock(lockFile);
            PermissionRecord result = getPermissionRecord(file);
            // Overwrites the user's rights for this name; existing bits are dropped, unlike
            // addPermissions.
            result.setRights(userId, file.getName(), permissions);
            writePermissionRecord(result.getFile(), result);            
        } finally {
            if (lockFile != null) {
                unlock(lockFile);
            }
        }
    }
    
    public void addPermissions(File file, String userId, int permissions) throws FileSystemException {
        File lockFile = null;
        
        try {
            lockFile = getPermissionFile(file);
            lock(lockFile);
            PermissionRecord result = getPermissionRecord(file);
            // Combines the new bits with the existing ones by bitwise OR, so rights are only ever
            // added: existing 1 (binary 001) plus 4 (100) stores 5 (101).
            result.setRights(userId, file.getName(), permissions | result.getRights(userId, file.getName()));
            writePermissionRecord(result.getFile(), result);            
        } finally {
            if (lockFile != null) {
                unlock(lockFile);
            }
        }
    }
    
    /**
     * permissions must come from getPermissionRecord so that getFile returns its backing file; the
     * whole record is written back under that file's mutex.
     */
    public void updatePermissionRecord(PermissionRecord permissions) throws FileSystemException {
        File rightsFile = null;
        try {
            rightsFile = permissions.getFile();
            lock(rightsFile);
            writePermissionRecord(rightsFile, permissions);
        } finally {
            if (rightsFile != null) {
                unlock(rightsFile);
            }
        }
    }
    
    /**
     * Reads the record under the directory's mutex, releases it, then looks up the owner by the
     * file's name in the in-memory copy. A missing permission file is created with an empty record
     * first.
     */
    public String getOwner(File file) throws FileSystemException {
        File rightsFile = null;
        PermissionRecord result = null;
        try {
            rightsFile = getPermissionFile(file);
            lock(rightsFile);
            if (!rightsFile.exists()) {
                rightsFile.createNewFile();
                result = new PermissionRecord();
                writePermissionRecord(rightsFile, result);
            } else {
                result = readPermissionRecord(rightsFile);
            }
        } catch (IOException e) {
            throw new FileSystemException("Error:", e);
        } finally {
            if (rightsFile != null) {
                unlock(rightsFile);
            }
        }        
        return result.getOwner(file.getName());
    }
    
    /**
     * Read, modify and write happen under one hold of the mutex so concurrent owner changes in the
     * same directory do not overwrite each other. When the file is new, the empty record is only
     * written once, after the owner is set.
     */
    public void setOwner(File file, String userId) throws FileSystemException{
        File rightsFile = null;
        PermissionRecord result = null;
        try {
            rightsFile = getPermissionFile(file);
            lock(rightsFile);
            if (!rightsFile.exists()) {
                rightsFile.createNewFile();
                result = new PermissionRecord();
            } else {
                result = readPermissionRecord(rightsFile);
            }
            result.setOwner(file.getName(), userId);
            writePermissionRecord(rightsFile, result);
        } catch (IOException e) {
            throw new FileSystemException("Error:", e);
        } finally {
            if (rightsFile != null) {
                unlock(rightsFile);
            }
        }        
    }
    
    /**
     * A missing global quota file is seeded with clone() of the filesystem's default global quota,
     * which is then persisted and returned.
     */
    public GlobalQuota getQuota() throws FileSystemException {
        File file = null;
        GlobalQuota quota = null;
        
        try {
            file = getQuotaFile(fs.getRoot(), getGlobalQuotaFileName());
            lock(file);
            if (file.exists()) {
                quota = readGlobalQuota(file);
            } else {
                file.createNewFile();
                quota = (GlobalQuota) fs.getDefaultGlobalQuota().clone();
                writeGlobalQuota(file, quota);                
            }
        }  catch (Exception e) {
            throw new FileSystemException("Error:", e);
        } finally {
            if (file != null) {
                unlock(file);
            }
        }
        return quota;
    }

    /**
     * Same pattern per user. Any failure is logged with the user id before being rethrown, and the
     * message names the user.
     */
    public UserQuota getQuota(String userId) throws FileSystemException {
        File file = null;
        UserQuota quota = null;
        try {
            file = getQuotaFile(fs.getRoot(), getUserQuotaFileName(userId));
            lock(file);
            if (file.exists()) {
                quota = readUserQuota(file);
            } else {
                file.createNewFile();
                quota = (UserQuota) fs.getDefaultUserQuota().clone();
                writeUserQuota(file, quota);                
            }
        }  catch (Exception e) {
            // This is also the path by which getInfo(userId) reports quota problems, since that
            // method calls here while holding the info mutex.
            cat.error("Unable to read users quota: user=" + userId, e);
            throw new FileSystemException("Unable to read users quota: user=" + userId, e);
        } finally {
            if (file != null) {
                unlock(file);
            }
        }
        return quota;
    }

    /**
     * The file is created first if missing, then fully overwritten with the given quota; only
     * IOException is wrapped, so FileSystemException from the write passes through.
     */
    public void setQuota(GlobalQuota quota) throws FileSystemException {
        File file = null;
        try {
            file = getQuotaFile(fs.getRoot(), getGlobalQuotaFileName());
            lock(file);
            if (!file.exists()) {
                file.createNewFile();
            }
            writeGlobalQuota(file, quota);
        }  catch (IOException e) {
            throw new FileSystemException("Unable to set quota:" + quota, e);
        } finally {
            if (file != null) {
                unlock(file);
            }
        }
    }

    /**
     * Per-user counterpart of setQuota(GlobalQuota); a null user id writes to the shared
     * "..QUOTA.fs".
     */
    public void setQuota(String userId, UserQuota quota) throws FileSystemException {
        File file = null;
        try {
            file = getQuotaFile(fs.getRoot(), getUserQuotaFileName(userId));
            lock(file);
            if (!file.exists()) {
                file.createNewFile();
            }
            writeUserQuota(file, quota);
        }  catch (IOException e) {
            throw new FileSystemException("Unable to set quota:" + quota, e);
        } finally {
            if (file != null) {
                unlock(file);
            }
        }
    }
    
    /**
     * Opens a fresh stream per call and delegates decoding to the superclass. Callers in this
     * class hold the file's mutex first; this method takes no lock itself.
     */
    public GlobalInfo readGlobalInfo(File file) throws FileSystemException {
        DataInputStream source = null;
        try {
            source = new DataInputStream(new FileInputStream(file));
            return super.readGlobalInfo(source);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            // A failure while closing is only logged, so it never replaces the returned value or
            // the exception already thrown.
            try {
                if (source != null) {
                    source.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }

    /**
     * Same open, delegate and close pattern as readGlobalInfo, for a user info record.
     */
    public UserInfo readUserInfo(File file) throws FileSystemException {
        DataInputStream source = null;
        try {
            source = new DataInputStream(new FileInputStream(file));
            return super.readUserInfo(source);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }

    /**
     * Same pattern as readGlobalInfo, for a global quota.
     */
    public GlobalQuota readGlobalQuota(File file) throws FileSystemException {
        DataInputStream source = null;
        try {
            source = new DataInputStream(new FileInputStream(file));
            return super.readGlobalQuota(source);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }

    /**
     * Same pattern as readGlobalInfo, for a user quota.
     */
    public UserQuota readUserQuota(File file) throws FileSystemException {
        DataInputStream source = null;
        try {
            source = new DataInputStream(new FileInputStream(file));
            return super.readUserQuota(source);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }

    /**
     * Same pattern as readGlobalInfo; the returned record has no file set, which
     * getPermissionRecord adds afterwards.
     */
    public PermissionRecord readPermissionRecord(File file) throws FileSystemException {
        DataInputStream source = null;
        try {
            source = new DataInputStream(new FileInputStream(file));
            return super.readPermissionRecord(source);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }

    /**
     * FileOutputStream truncates the target, so a failure partway through serialization can leave
     * a shortened file. Callers hold the mutex for the file while writing.
     */
    public void writeGlobalInfo(File file, GlobalInfo globalInfo)  throws FileSystemException {
        DataOutputStream target = null;
        try {
            target = new DataOutputStream(new FileOutputStream(file));
            super.writeGlobalInfo(target, globalInfo);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            // Closing flushes and releases the stream; a failure here is logged but not rethrown.
            try {
                if (target != null) {
                    target.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }

    /**
     * Same truncate-and-write pattern as writeGlobalInfo, for a user info record.
     */
    public void writeUserInfo(File file, UserInfo userInfo) throws FileSystemException {
        DataOutputStream target = null;
        try {
            target = new DataOutputStream(new FileOutputStream(file));
            super.writeUserInfo(target, userInfo);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            try {
                if (target != null) {
                    target.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }

    /**
     * Same truncate-and-write pattern, for a global quota.
     */
    public void writeGlobalQuota(File file, GlobalQuota globalQuota) throws FileSystemException {
        DataOutputStream target = null;
        try {
            target = new DataOutputStream(new FileOutputStream(file));
            super.writeGlobalQuota(target, globalQuota);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            try {
                if (target != null) {
                    target.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }

    /**
     * Same truncate-and-write pattern, for a user quota.
     */
    public void writeUserQuota(File file, UserQuota userQuota) throws FileSystemException {
        DataOutputStream target = null;
        try {
            target = new DataOutputStream(new FileOutputStream(file));
            super.writeUserQuota(target, userQuota);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            try {
                if (target != null) {
                    target.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }

    /**
     * Same truncate-and-write pattern. Every entry of the directory's shared record is rewritten,
     * not just the one that changed.
     */
    public void writePermissionRecord(File file, PermissionRecord permissionRecord) throws FileSystemException {
        DataOutputStream target = null;
        try {
            target = new DataOutputStream(new FileOutputStream(file));
            super.writePermissionRecord(target, permissionRecord);
        } catch (Exception e) {
            cat.error("Error:", e);
            throw new FileSystemException("Error:", e);
        } finally {
            try {
                if (target != null) {
                    target.close();
                }
            } catch (Exception e) {
                cat.error("Error:", e);
            }
        }
    }
    
    /**
     * Matches by suffix only, so any name ending in ".INFO.fs", ".PERM.fs" or ".QUOTA.fs" counts,
     * such as ".alice.QUOTA.fs" or "notes.INFO.fs"; the directory is not checked.
     */
    public boolean isSystem(File file) {
        String name = file.getName();
        if (name == null) {
            return false;
        }
        if (!name.endsWith(".INFO.fs") && !name.endsWith(".PERM.fs") && !name.endsWith(".QUOTA.fs")) {
            return false;
        }
        return true;
    } 
}
