/*
 * Declares read-only accessors for metadata store settings: metadata entries with a name and
 * configuration type details, and metatransport entries that each carry their own subtype entries.
 */
package com.ixretia.wasp.mgmt;

/**
 * Manager (user) configuration for metadata store configs.
 */
public interface MetadataStoreConfig {

    MetadataConfig[] getMetadata();

    MetatransportConfig[] getMetatransport();

    interface MetadataConfig {
        String getName();
        String getConfType();
        String getConfTypeSpec();
        String getConfIface();
    }

    interface MetatransportConfig {
        String getName();
        String getMatchName();
        String getImplClass();
        SubTypeConfig[] getSubtype();
        /**
         * Each subtype entry belongs to the metatransport entry whose getSubtype returns it.
         */
        interface SubTypeConfig {
            String getType();
            String getIface();
            String getConfType();
            String getConfTypeSpec();
            boolean isRestartable();
        }
    }
}
