/*
 * Carries quota limits between web forms and the filesystem service, copying fields in from a
 * UserQuota or a GlobalQuota and building new quota objects back out of the current field values.
 */
package com.ixretia.wasp.management.console.web.data;

import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.UserQuota;

public class QuotaData {

    public int maxDirectories;

    public long maxDiskUsage;

    public long maxFileLength;

    public int maxFiles;
    
    /**
     * Transfer limits; only the per-user quota has them.
     */
    public long download,
                upload;

    public QuotaData() {
    }

    public QuotaData(UserQuota userQuota) {
        maxDirectories = userQuota.maxDirectories;
        maxDiskUsage = userQuota.maxDiskUsage;
        maxFileLength = userQuota.maxFileLength;
        maxFiles = userQuota.maxFiles;
        upload = userQuota.upload;
        download = userQuota.download;
    }

    /**
     * Global quotas have no transfer limits, so download and upload stay 0 when built this way.
     */
    public QuotaData(GlobalQuota globalQuota) {
        maxDirectories = globalQuota.maxDirectories;
        maxDiskUsage = globalQuota.maxDiskUsage;
        maxFileLength = globalQuota.maxFileLength;
        maxFiles = globalQuota.maxFiles;
    }

    public GlobalQuota getGlobalQuota() {
        return new GlobalQuota(maxDiskUsage, maxFileLength, maxFiles, maxDirectories);
    }

    /**
     * The argument order differs from the field order: download is passed before upload.
     */
    public UserQuota getUserQuota() {
        return new UserQuota(maxDiskUsage, maxFileLength, maxFiles, maxDirectories, 
                download, upload);
    }
}
