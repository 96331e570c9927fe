/*
 * Describes the protected store as a tree of nested interfaces: the store has a name, a salt, a
 * user store and a key store. The user store holds user records, each with an alias and key/bytes
 * properties. The key store holds records, each with an alias, one Key and an array of Certs.
 * Every level pairs getters with setters, and each child type comes from a new* method on its
 * parent.
 */
package com.garnetor.wasp.config;

/**
 * The protected store kept in the settings (<PStore name="main">): the salt of its encryption, the user
 * records (alias and properties) and the key records (alias, key and certificates). ConfigPStoreSource
 * stores every value encrypted.
 */
public interface PStoreConfig {

    /**
     * Has no per-record add or remove: the list is read and written as one whole array, so adding
     * a user means passing a longer array to setUserRecords.
     */
    public static interface UserStoreConfig {
        public UserRecord[] getUserRecords();

        public void setUserRecords(UserRecord[] records);

        public UserRecord newUserRecord();
    }

    /**
     * Property values are raw bytes, unlike the String values of
     * com.garnetor.wasp.config.Property.
     */
    public static interface UserRecord {
        public static interface Property {
            public String getKey();

            public void setKey(String key);

            public byte[] getValue();

            public void setValue(byte[] value);
        }

        public String getAlias();

        public void setAlias(String alias);

        public Property[] getProperties();

        public void setProperties(Property[] properties);

        public Property newProperty();
    }

    /**
     * Like the user store, its records are read and replaced only as a whole array.
     */
    public static interface KeyStoreConfig {
        public Record[] getRecords();

        public void setRecords(Record[] records);

        public Record newRecord();
    }

    public static interface Record {
        /**
         * Algorithm and format are stored as bytes rather than Strings, and each key has its own
         * salt, separate from the store-level salt.
         */
        public static interface Key {
            public byte[] getAlgorithm();

            public void setAlgorithm(byte[] algorithm);

            public byte[] getFormat();

            public void setFormat(byte[] format);

            public byte[] getEncoded();

            public void setEncoded(byte[] encoded);

            public byte[] getSalt();

            public void setSalt(byte[] salt);
        }

        /**
         * The type is a String while the certificate body is bytes; a record keeps its
         * certificates as an array.
         */
        public static interface Cert {
            public String getType();

            public void setType(String type);

            public byte[] getEncoded();

            public void setEncoded(byte[] encoded);
        }

        public String getAlias();

        public void setAlias(String alias);

        public Key getKey();

        public void setKey(Key key);

        public Key newKey();

        public Cert[] getCertificates();

        public void setCertificates(Cert[] certificates);

        public Cert newCertificate();
    }

    public String getName();

    public void setName(String name);

    /**
     * Salt for the whole store, separate from the salt kept in each Record.Key.
     */
    public byte[] getSalt();

    public void setSalt(byte[] salt);

    public UserStoreConfig getUserStore();

    public void setUserStore(UserStoreConfig userStore);

    public UserStoreConfig newUserStore();

    public KeyStoreConfig getKeyStore();

    public void setKeyStore(KeyStoreConfig keyStore);

    public KeyStoreConfig newKeyStore();
}
