package com.ixretia.wasp.management.console.web.data;

import com.ixretia.web.util.PropertyComparator;

import java.util.Arrays;

import org.ixretia.wasp.admin.PackageInfo;

/**
 * Utility class for extending PackageInfo with
 * extra properties for web pages.
 */
public class PackageInfoData {

    /**
     * PackageInfo objects.
     */
    public PackageInfo[] packageInfos;

    /**
     * List of application contexts.
     */
    public String[] contexts;

    /**
     * Get PackageInfo objects.
     */
    public PackageInfo[] getPackageInfos() {
        return packageInfos;
    }

    /**
     * Construct PackageInfo data.
     * @param packageInfos
     * @param contexts
     */
    public PackageInfoData(PackageInfo[] packageInfos, String[] contexts) {
        this.packageInfos = packageInfos;
        this.contexts = contexts;
        // Sorts the caller's array in place, so the array passed in is reordered. A null contexts
        // array throws here.
        Arrays.sort(this.contexts, new PropertyComparator(".", PropertyComparator.SORT_ORDER_ASCENDING));
    }

    /**
     * Get array of server contexts.
     */
    public String[] getContexts() {
        return contexts;
    }

}
