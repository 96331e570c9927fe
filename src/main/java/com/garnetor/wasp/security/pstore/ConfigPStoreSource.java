/*
 * Stores user records and key or certificate records in a PStoreConfig node of a configuration
 * tree. Every alias, property, key field and certificate passes through CryptTools on the way in
 * and out. The constructors choose a configurator (a file from a system property, a given file, a
 * given configurator, or the context default) and find or create the "main" PStore node. The two
 * load methods fill a UserStore or KeyStore from the stored records and create the shared
 * CryptTools from the first password given. After loading, the add, edit and delete methods
 * rewrite the record arrays and call flush on the configurator.
 */
package com.garnetor.wasp.security.pstore;

import com.garnetor.config.xml.XMLConfigurator;
import com.garnetor.security.util.CryptTools;
import com.garnetor.wasp.config.PStoreConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.IConfigurator;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.PropertyEntry;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.pstore.UserStoreSource;
import org.garnetor.security.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;

public class ConfigPStoreSource
  implements UserStoreSource, KeyStoreSource
{
  /**
   * The values of the mode fields: LOAD_MODE while a store loads, RUNTIME_MODE after loading.
   */
  private static final int LOAD_MODE = 0;
  private static final int RUNTIME_MODE = 1;
  // While a store is being loaded, add/edit/delete calls are ignored
  private int keyStoreMode = LOAD_MODE;
  /**
   * Both modes start at LOAD_MODE, so every add, edit or delete on a store is ignored until that
   * store's load method has completed once. This also means no mutation can reach cryptTools
   * before a load call has created it.
   */
  private int userStoreMode = LOAD_MODE;

  /**
   * Configurator whose tree holds config. Each successful add, edit or delete ends with a flush on
   * it when it is not null.
   */
  private IConfigurator otherConfigurator = null;
  private PStoreConfig config = null;
  /**
   * Created by whichever load method runs first, from that call's password and the stored salt,
   * and then shared by both stores. Once it exists, the password passed to a later load call is
   * not used.
   */
  CryptTools cryptTools = null;
  /**
   * Configurators built from files, keyed by canonical path and shared by every instance in the
   * JVM, so each file gets a single XMLConfigurator. Every get, put and remove on this map happens
   * inside a synchronized block on it.
   */
  private static Map fileSources = new HashMap(11);
  /**
   * Class objects resolved lazily through loadClass and kept here for the narrow calls in init and
   * the configurator constructor.
   */
  static Class pStoreConfigMainClass;
  static Class pStoreConfigClass;

  /**
   * Reads the file path from the system property pstore.source.config.file. An unset property, a
   * missing file, or any exception while checking falls back to the context's default
   * configurator. Only an IOException from init is rethrown, wrapped in RuntimeWrappedException.
   */
  public ConfigPStoreSource()
  {
    String configFileName = null;
    File configFile = null;
    try {
      configFileName = System.getProperty("pstore.source.config.file");
      if (configFileName != null) {
        configFile = new File(configFileName);
        if (!configFile.exists())
        {
          configFile = null;
        }
      }
    }
    catch (Exception e) {  }
    try {
      init(configFile); return;
    }
    catch (IOException e) {
      throw new RuntimeWrappedException("Unable to load pstore source config file!", e);
    }
  }

  /**
   * When the file is missing, useDefaultOnfail selects the context's default configurator instead
   * of throwing IOException. A null fileName always uses the default.
   */
  public ConfigPStoreSource(String fileName, boolean useDefaultOnfail)
    throws IOException
  {
    File configFile = null;
    if (fileName != null) {
      configFile = new File(fileName);
      if (!configFile.exists()) {
        if (useDefaultOnfail) {
          configFile = null;
        } else {
          throw new IOException(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("").append("File '").toString()).append(fileName).toString()).append("' does not exist!").toString());
        }
      }
    }
    init(configFile);
  }

  /**
   * Chooses the configurator first, then locates the PStore 'main' node, creating it under the
   * config 'main' node when it is absent.
   */
  private void init(File configFile)
    throws IOException
  {
    // The canonical path is the cache key, so different relative spellings of one file resolve to
    // one cached configurator.
    String configFileName = configFile == null ? null : configFile.getCanonicalPath();

    IConfigurator configurator = null;
    if (configFile == null)
    {
      configurator = (IConfigurator)Context.getInstance("org.garnetor.config.IConfigurator");
      this.otherConfigurator = configurator;
    } else {
      synchronized (fileSources) {
        if (fileSources.get(configFileName) == null) {
          configurator = new XMLConfigurator();
          // The XMLConfigurator is given the file's bare name as wasp.config.location and the
          // canonical parent directory as wasp.location; for example, dir/pstore.xml gives
          // pstore.xml and the canonical path of dir.
          HashMap map = new HashMap(3, 1.0F);
          map.put("wasp.config.location", configFile.getName());
          try {
            map.put("wasp.location", configFile.getCanonicalFile().getParent());
          } catch (IOException e) {
            throw new RuntimeException(new StringBuffer().append(new StringBuffer().append("").append("Cannot load configuration file: ").toString()).append(configFile.getName()).toString());
          }
          configurator.init(map);
          this.otherConfigurator = configurator;
          // The configurator is cached only after init returns, so one whose init throws is never
          // stored.
          fileSources.put(configFileName, configurator);
        } else {
          configurator = (IConfigurator)fileSources.get(configFileName);
          this.otherConfigurator = configurator;
        }
      }
    }
    // An existing PStore 'main' node is used directly. Otherwise a new one is created through the
    // config 'main' node, which must exist.
    Configurable c = configurator.getConfigurable("PStore", "main");
    if (c == null) {
      Configurable cMain = configurator.getConfigurable("config", "main");
      if (cMain == null)
      {
        // A file without a config 'main' node is dropped from the cache, so a later attempt builds
        // a fresh configurator. With no file the key is null, which is never stored, so nothing is
        // removed.
        synchronized (fileSources) {
          if (fileSources.get(configFileName) != null) {
            fileSources.remove(configFileName);
          }
        }
        throw new RuntimeException("config 'main' does not exists");
      }
      // The Class object is resolved on first use and cached in the static field. Later instances
      // pass the cached value to narrow.
      PStoreConfigMain main = (PStoreConfigMain)cMain.narrow(pStoreConfigMainClass == null ? (pStoreConfigMainClass = loadClass("com.garnetor.wasp.security.pstore.PStoreConfigMain")) : pStoreConfigMainClass);

      // The new node is named main and set on the parent, matching the "PStore", "main" lookup
      // made above.
      this.config = main.newPStore();
      this.config.setName("main");
      main.setPStore(this.config);
    } else {
      this.config = ((PStoreConfig)c.narrow(pStoreConfigClass == null ? (pStoreConfigClass = loadClass("com.garnetor.wasp.config.PStoreConfig")) : pStoreConfigClass));
    }
  }

  /**
   * Same node lookup as init, but the caller-supplied configurator is neither put into the file
   * cache nor removed from it on failure.
   */
  public ConfigPStoreSource(IConfigurator configurator)
  {
    this.otherConfigurator = configurator;
    Configurable c = configurator.getConfigurable("PStore", "main");
    if (c == null) {
      Configurable cMain = configurator.getConfigurable("config", "main");
      if (cMain == null)
      {
        throw new RuntimeException("config 'main' does not exists");
      }
      PStoreConfigMain main = (PStoreConfigMain)cMain.narrow(pStoreConfigMainClass == null ? (pStoreConfigMainClass = loadClass("com.garnetor.wasp.security.pstore.PStoreConfigMain")) : pStoreConfigMainClass);

      this.config = main.newPStore();
      this.config.setName("main");
      main.setPStore(this.config);
    } else {
      this.config = ((PStoreConfig)c.narrow(pStoreConfigClass == null ? (pStoreConfigClass = loadClass("com.garnetor.wasp.config.PStoreConfig")) : pStoreConfigClass));
    }
  }

  public void load(UserStore userStore, String password)
    throws BadPasswordException
  {
    // While the mode is LOAD_MODE, any addUser, editUser or deleteUser call made during this loop
    // returns without changing the records. The finally block always restores RUNTIME_MODE.
    this.userStoreMode = LOAD_MODE;
    try {
      if (this.cryptTools == null) {
        this.cryptTools = new CryptTools(password, this.config.getSalt());
        if (this.cryptTools.getSalt() != null)
        {
          // The stored salt is used again; a new one, when CryptTools produces one, is written into
          // the configuration so the same keys can be derived again.
          this.config.setSalt(this.cryptTools.getSalt());
        }
      }
      // A missing user store section or an empty record array means nothing to load. The finally
      // block still switches to RUNTIME_MODE.
      PStoreConfig.UserStoreConfig userStoreConfig = this.config.getUserStore();
      if (userStoreConfig == null) return;
      PStoreConfig.UserRecord[] entries = userStoreConfig.getUserRecords();
      if ((entries == null) || (entries.length == 0)) return;
      for (int i = 0; i < entries.length; ++i)
      {
        // The alias and each property key are stored encrypted and decrypted to strings here.
        // Values are decrypted to bytes and turned into objects by the serializer the user store
        // returns for that key.
        String alias = this.cryptTools.decryptString(entries[i].getAlias());
        PStoreConfig.UserRecord.Property[] properties = entries[i].getProperties();
        // A user with no properties is still registered, with null properties. Failures from
        // setUserProperties are ignored so that one bad record does not stop the loop.
        if ((properties == null) || (properties.length == 0)) {
          try {
            userStore.setUserProperties(alias, null);
          } catch (UserStoreException ex) {
          }
        } else {
          Map mapProperties = new HashMap();
          for (int j = 0; j < properties.length; ++j) {
            String key = this.cryptTools.decryptString(properties[j].getKey());
            byte[] value = this.cryptTools.decryptBytes(properties[j].getValue());
            Object objectValue = null;
            try {
              objectValue = userStore.getPropertySerializer(key).decode(value);
            }
            catch (UserStoreException ex)
            {
              // A property whose serializer lookup or decode throws UserStoreException is left out
              // of the map. The user's other properties are still set.
              continue;
            }
            mapProperties.put(key, objectValue);
          }
          try {
            userStore.setUserProperties(alias, mapProperties);
          } catch (UserStoreException ex) {
          }
        }
      }
    } finally { this.userStoreMode = RUNTIME_MODE; }
  }

  /**
   * Builds a record with the encrypted user id and each property's key and value encrypted, and
   * returns it. The caller places it in the records array. Null or empty properties give a record
   * with no properties.
   */
  private PStoreConfig.UserRecord createUserRecord(String userId, PropertyEntry[] properties)
    throws UserStoreException
  {
    PStoreConfig.UserStoreConfig userStoreConfig = this.config.getUserStore();
    if (userStoreConfig == null) {
      userStoreConfig = this.config.newUserStore();
    }
    PStoreConfig.UserRecord newRecord = userStoreConfig.newUserRecord();
    newRecord.setAlias(this.cryptTools.encryptString(userId));
    if ((properties == null) || (properties.length <= 0)) {
      return newRecord;
    }
    PStoreConfig.UserRecord.Property[] recordProperties = new PStoreConfig.UserRecord.Property[properties.length];

    for (int i = 0; i < properties.length; ++i) {
      PStoreConfig.UserRecord.Property recordProperty = newRecord.newProperty();
      recordProperty.setKey(this.cryptTools.encryptString(properties[i].key));
      recordProperty.setValue(this.cryptTools.encryptBytes(properties[i].value));
      recordProperties[i] = recordProperty;
    }
    newRecord.setProperties(recordProperties);

    return newRecord;
  }

  /**
   * Decrypts each stored alias in order and returns the index of the first one equal to userId, so
   * when ids repeat only the first match is found. No match, including an empty array, throws
   * UserStoreException.
   */
  private int findUserRecord(String userId, PStoreConfig.UserRecord[] records)
    throws UserStoreException
  {
    int editId = -1;
    String currentId = null;
    for (int i = 0; i < records.length; ++i) {
      currentId = this.cryptTools.decryptString(records[i].getAlias());
      if (currentId.equals(userId)) {
        editId = i;
        break;
      }
    }
    if (editId == -1)
    {
      throw new UserStoreException(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("").append("Cannot find user ").toString()).append(userId).toString()).append(". Record for this doesn't exist.").toString());
    }

    return editId;
  }

  public void addUser(String userId, PropertyEntry[] properties)
    throws UserStoreException
  {
    if (this.userStoreMode == LOAD_MODE)
    {
      return;
    }
    PStoreConfig.UserStoreConfig userStoreConfig = this.config.getUserStore();
    if (userStoreConfig == null) {
      userStoreConfig = this.config.newUserStore();
      this.config.setUserStore(userStoreConfig);
    }
    PStoreConfig.UserRecord[] records = userStoreConfig.getUserRecords();
    // For example, 2 stored records become an array of 3 with the new record at index 2. A null
    // array gives a one-slot array.
    int newLen = records == null ? 1 : records.length + 1;
    PStoreConfig.UserRecord[] newRecords = new PStoreConfig.UserRecord[newLen];
    if (records != null) {
      System.arraycopy(records, 0, newRecords, 0, records.length);
    }

    // Ids are not compared with existing records here, so adding an id that already exists appends
    // a second record for it.
    PStoreConfig.UserRecord newRecord = createUserRecord(userId, properties);
    newRecords[(newRecords.length - 1)] = newRecord;
    userStoreConfig.setUserRecords(newRecords);
    // The flush runs only after the new array has been set on the section.
    if (this.otherConfigurator != null)
      this.otherConfigurator.flush();
  }

  /**
   * Replaces the matching record in place with a freshly built one. Properties not passed in are
   * dropped rather than merged.
   */
  public void editUser(String userId, PropertyEntry[] properties)
    throws UserStoreException
  {
    if (this.userStoreMode == LOAD_MODE)
      return;
    PStoreConfig.UserStoreConfig userStoreConfig = this.config.getUserStore();
    if (userStoreConfig == null)
    {
      throw new UserStoreException(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("").append("Cannot edit user ").toString()).append(userId).toString()).append(". UserStoreConfig doesn't exist.").toString());
    }

    PStoreConfig.UserRecord[] records = userStoreConfig.getUserRecords();
    // An empty array falls through to findUserRecord, which throws because nothing matches.
    if (records == null)
    {
      throw new UserStoreException(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("").append("Cannot edit user ").toString()).append(userId).toString()).append(". There isn't any record.").toString());
    }

    int editId = findUserRecord(userId, records);

    PStoreConfig.UserRecord newRecord = createUserRecord(userId, properties);
    records[editId] = newRecord;
    userStoreConfig.setUserRecords(records);
    if (this.otherConfigurator != null)
      this.otherConfigurator.flush();
  }

  public void deleteUser(String userId)
    throws UserStoreException
  {
    if (this.userStoreMode == LOAD_MODE)
    {
      return;
    }
    PStoreConfig.UserStoreConfig userStoreConfig = this.config.getUserStore();
    if (userStoreConfig == null)
    {
      throw new UserStoreException(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("").append("Cannot delete user ").toString()).append(userId).toString()).append(". UserStoreConfig doesn't exist.").toString());
    }

    PStoreConfig.UserRecord[] records = userStoreConfig.getUserRecords();
    if ((records == null) || (records.length == 0))
    {
      throw new UserStoreException(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("").append("Cannot delete user ").toString()).append(userId).toString()).append(". There isn't any record.").toString());
    }

    int removeId = findUserRecord(userId, records);

    // Copies the entries before and after removeId into an array one shorter. With 3 records and
    // removeId 1, records[0] goes to slot 0 and records[2] to slot 1. A removeId of 2 needs only
    // the first copy, and a removeId of 0 needs only the second.
    PStoreConfig.UserRecord[] newRecords = new PStoreConfig.UserRecord[records.length - 1];
    if (removeId > 0) {
      System.arraycopy(records, 0, newRecords, 0, removeId);
    }
    if (newRecords.length - removeId > 0) {
      System.arraycopy(records, removeId + 1, newRecords, removeId, newRecords.length - removeId);
    }

    userStoreConfig.setUserRecords(newRecords);
    if (this.otherConfigurator != null)
      this.otherConfigurator.flush();
  }

  /**
   * Mirrors the user load: fills the keystore from the stored records under LOAD_MODE, restores
   * RUNTIME_MODE in the finally block, and shares the same cryptTools.
   */
  public void load(KeyStore keystore, String password)
    throws BadPasswordException
  {
    this.keyStoreMode = LOAD_MODE;
    try {
      if (this.cryptTools == null) {
        this.cryptTools = new CryptTools(password, this.config.getSalt());
        if (this.cryptTools.getSalt() != null)
        {
          this.config.setSalt(this.cryptTools.getSalt());
        }
      }
      PStoreConfig.KeyStoreConfig keyStoreConfig = this.config.getKeyStore();
      if (keyStoreConfig == null) return;
      PStoreConfig.Record[] entries = keyStoreConfig.getRecords();
      if ((entries == null) || (entries.length == 0)) return;
      for (int i = 0; i < entries.length; ++i)
      {
        PStoreConfig.Record.Key key = entries[i].getKey();
        PStoreConfig.Record.Cert[] certs = entries[i].getCertificates();
        String alias = this.cryptTools.decryptString(entries[i].getAlias());
        // A record with neither certificates nor a key is skipped entirely.
        if (((certs == null) || (certs.length == 0)) && (key == null)) continue;
        // A record with a key becomes a key entry carrying the chain, or null when no certificates
        // were stored; one with only certificates becomes a certificate entry. A certificate array
        // of length zero gives an empty chain rather than null.
        Certificate[] chain = certs == null ? null : getCertificates(certs);
        if (key != null) {
          // All four key fields are stored encrypted and are passed to setKeyEntry as decrypted
          // bytes.
          byte[] alg = this.cryptTools.decryptBytes(key.getAlgorithm());
          byte[] format = this.cryptTools.decryptBytes(key.getFormat());
          byte[] encoded = this.cryptTools.decryptBytes(key.getEncoded());
          byte[] keySalt = this.cryptTools.decryptBytes(key.getSalt());
          try {
            // A KeyStoreException for a single entry is ignored so the remaining records still
            // load.
            keystore.setKeyEntry(alias, encoded, alg, format, keySalt, chain); } catch (KeyStoreException ex) {
          }
        } else {
          try {
            keystore.setCertificateEntry(alias, chain);
          }
          catch (KeyStoreException ex)
          {
          }
        }
      }
    }
    finally
    {
      this.keyStoreMode = RUNTIME_MODE;
    }
  }

  /**
   * Builds a record for the alias. It holds a key element only when the entry has an encoded key,
   * and one certificate element per chain certificate with its type and encoded bytes encrypted.
   */
  private PStoreConfig.Record createRecord(String alias, KeyEntry entry)
    throws KeyStoreException
  {
    try
    {
      PStoreConfig.KeyStoreConfig keyStoreConfig = this.config.getKeyStore();
      if (keyStoreConfig == null) {
        keyStoreConfig = this.config.newKeyStore();
      }
      PStoreConfig.Record record = keyStoreConfig.newRecord();
      record.setAlias(this.cryptTools.encryptString(alias));
      if (entry.getEncodedKey() != null)
      {
        byte[] encoded = this.cryptTools.encryptBytes(entry.getEncodedKey());
        byte[] alg = this.cryptTools.encryptBytes(entry.getAlgorithm());
        byte[] format = this.cryptTools.encryptBytes(entry.getFormat());
        byte[] salt = this.cryptTools.encryptBytes(entry.getSalt());
        PStoreConfig.Record.Key keyConfig = record.newKey();
        keyConfig.setAlgorithm(alg);
        keyConfig.setEncoded(encoded);
        keyConfig.setFormat(format);
        keyConfig.setSalt(salt);
        record.setKey(keyConfig);
      }
      if (entry.getCertificateChain() != null)
      {
        Certificate[] chain = entry.getCertificateChain();
        PStoreConfig.Record.Cert[] certs = new PStoreConfig.Record.Cert[chain.length];

        for (int i = 0; i < chain.length; ++i) {
          String type = this.cryptTools.encryptString(chain[i].getType());
          byte[] encoded = this.cryptTools.encryptBytes(chain[i].getEncoded());
          PStoreConfig.Record.Cert cert = record.newCertificate();
          cert.setEncoded(encoded);
          cert.setType(type);
          certs[i] = cert;
        }
        record.setCertificates(certs);
      }
      return record;
    } catch (CertificateEncodingException e) {
      throw new KeyStoreException(new StringBuffer().append(new StringBuffer().append("").append("creating record error - CertificateEncoding exception").toString()).append(e.getMessage() == null ? "" : e.getMessage()).toString());
    }
  }

  /**
   * Same search as findUserRecord over key records: the first decrypted alias equal to alias wins,
   * otherwise KeyStoreException is thrown.
   */
  private int findKeyRecord(String alias, PStoreConfig.Record[] records) throws KeyStoreException {
    int editId = -1;
    String currentAlias = null;
    for (int i = 0; i < records.length; ++i) {
      currentAlias = this.cryptTools.decryptString(records[i].getAlias());
      if (currentAlias.equals(alias)) {
        editId = i;
        break;
      }
    }
    if (editId == -1)
    {
      throw new KeyStoreException(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("").append("Cannot find alias ").toString()).append(alias).toString()).append(". Record for this doesn't exist.").toString());
    }
    return editId;
  }

  /**
   * Appends like addUser, creating and attaching the key store section when it is missing. When
   * the existing array is empty, only the new record is placed.
   */
  public void addKey(String alias, KeyEntry keyEntry)
    throws BadPasswordException, KeyStoreException
  {
    if (this.keyStoreMode == LOAD_MODE)
    {
      return;
    }
    PStoreConfig.KeyStoreConfig keyStoreConfig = this.config.getKeyStore();
    if (keyStoreConfig == null) {
      keyStoreConfig = this.config.newKeyStore();
      this.config.setKeyStore(keyStoreConfig);
    }
    PStoreConfig.Record[] records = keyStoreConfig.getRecords();
    int newLen = records == null ? 1 : records.length + 1;
    PStoreConfig.Record[] newRecords = new PStoreConfig.Record[newLen];
    if ((records != null) && (records.length > 0)) {
      System.arraycopy(records, 0, newRecords, 0, records.length);
    }
    PStoreConfig.Record newRecord = createRecord(alias, keyEntry);
    newRecords[(newRecords.length - 1)] = newRecord;
    keyStoreConfig.setRecords(newRecords);
    if (this.otherConfigurator != null)
      this.otherConfigurator.flush();
  }

  /**
   * Replaces the record in place, so an entry without a key or a chain drops those parts from the
   * stored record.
   */
  public void editKey(String alias, KeyEntry keyEntry)
    throws BadPasswordException, KeyStoreException
  {
    if (this.keyStoreMode == LOAD_MODE)
      return;
    PStoreConfig.KeyStoreConfig keyStoreConfig = this.config.getKeyStore();
    if (keyStoreConfig == null)
    {
      throw new KeyStoreException(new StringBuffer().append(new StringBuffer().append("").append("Cannot edit key: ").toString()).append(alias).toString() + ". keyStoreConfig doesn't exist.");
    }
    PStoreConfig.Record[] records = keyStoreConfig.getRecords();
    if ((records == null) || (records.length == 0))
    {
      throw new KeyStoreException(new StringBuffer().append(new StringBuffer().append("").append("Cannot edit key: ").toString()).append(alias).toString() + ". There isn't any record in the source.");
    }
    int editId = findKeyRecord(alias, records);
    PStoreConfig.Record newRecord = createRecord(alias, keyEntry);
    records[editId] = newRecord;
    keyStoreConfig.setRecords(records);
    if (this.otherConfigurator != null)
      this.otherConfigurator.flush();
  }

  /**
   * Removes the record with the same two-copy shift as deleteUser, keeping the order of the
   * remaining records.
   */
  public void deleteKey(String alias)
    throws KeyStoreException
  {
    if (this.keyStoreMode == LOAD_MODE)
    {
      return;
    }
    PStoreConfig.KeyStoreConfig keyStoreConfig = this.config.getKeyStore();
    if (keyStoreConfig == null)
    {
      throw new KeyStoreException(new StringBuffer().append(new StringBuffer().append("").append("Cannot remove key: ").toString()).append(alias).toString() + ". keyStoreConfig doesn't exist.");
    }
    PStoreConfig.Record[] records = keyStoreConfig.getRecords();
    if ((records == null) || (records.length == 0))
    {
      throw new KeyStoreException(new StringBuffer().append(new StringBuffer().append("").append("Cannot remove key: ").toString()).append(alias).toString() + ". There isn't any record in the source.");
    }
    int removeId = findKeyRecord(alias, records);
    PStoreConfig.Record[] newRecords = new PStoreConfig.Record[records.length - 1];

    if (removeId > 0) {
      System.arraycopy(records, 0, newRecords, 0, removeId);
    }
    if (newRecords.length - removeId > 0) {
      System.arraycopy(records, removeId + 1, newRecords, removeId, newRecords.length - removeId);
    }

    keyStoreConfig.setRecords(newRecords);
    if (this.otherConfigurator != null)
      this.otherConfigurator.flush();
  }

  /**
   * Decrypts each certificate's type and encoded bytes and builds it with the CertificateFactory
   * for that type. Any failure, such as an unknown type or unparsable bytes, aborts the whole
   * chain as BadPasswordException.
   */
  private Certificate[] getCertificates(PStoreConfig.Record.Cert[] certs)
    throws BadPasswordException
  {
    Certificate[] retval = new Certificate[certs.length];
    try {
      for (int i = 0; i < certs.length; ++i) {
        String type = this.cryptTools.decryptString(certs[i].getType());
        CertificateFactory cf = CertificateFactory.getInstance(type);
        byte[] encoded = this.cryptTools.decryptBytes(certs[i].getEncoded());
        ByteArrayInputStream bin = new ByteArrayInputStream(encoded);
        retval[i] = cf.generateCertificate(bin);
      }
    } catch (Exception e) {
      throw new BadPasswordException(new StringBuffer().append(new StringBuffer().append("").append("PStore data corrupted: ").toString()).append(e.getMessage()).toString());
    }
    return retval;
  }

  public static void main(String[] args)
  {
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so the narrow calls need no
   * checked handling.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
