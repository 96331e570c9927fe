package com.ixretia.wasp.management.services.filesystem.config;

/**
 * The interface which defines a configuration of the filesystem.
 *
 */
public interface FileSystemConfig {
    /**
     * Getter for the root directory of a web application.
     */
    public String getWebRoot() ;
    /**
     * Same name as the getter; only the String parameter tells the two apart, so a call with an
     * argument is the one that stores the value.
     */
    public void getWebRoot(String webRoot);

    /**
     * Getter for the data directory.
     */
    public String getDataDir();
    /**
     * Same pattern as getWebRoot(String): the argument selects this overload.
     */
    public void getDataDir(String dataDir);
    
    /**
     * Returns default user quota settings.
     */
    public UserQuota getDefaultUserQuota() ;
    public void setDefaultUserQuota(UserQuota defaultUserQuota) ;

    /**
     * Returns global default quota settings.
     */
    public GlobalQuota getDefaultGlobalQuota();
    public void setDefaultGlobalQuota(GlobalQuota globalQuota);

    /**
     * Per-user quota, adding download and upload limits.
     */
    public interface UserQuota
        extends Quota
    {
        public long getDownload();
        public void setDownload(long download);
       
        public long getUpload();
        public void setUpload(long upload);
    }

    /**
     * Global quota.
     */
    public interface GlobalQuota
        extends Quota
    {
    }

    /**
     * Limits shared by the global and per-user quotas; UserQuota adds the two transfer limits.
     */
    public interface Quota {
        long getMaxDiskUsage();
        void setMaxDiskUsage(long maxDiskUsage);

        long getMaxFileLength();
        void setMaxFileLength(long maxFileLength);

        int getMaxFiles();
        void setMaxFiles(int maxFiles);

        int getMaxDirectories();
        void setMaxDirectories(int maxDirectories);
    }
}
