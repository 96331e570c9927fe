/*
 * Runs a file system kept inside one data directory under the service's root path, mapping virtual
 * names that start with '/' to real files and back. Most operations resolve a FileHandle to a real
 * File, check that it stays inside the root, ask the access controller for the needed permission,
 * check quotas, run the java.io operation, and then update usage counters in the info storage and
 * owners or rights in the system storage. init must run first: it builds the root, PUBLIC and the
 * collaborators, which all share this instance and one system storage. process serves raw requests
 * by turning the URI path into a virtual name and streaming the file through download.
 */
package com.ixretia.wasp.management.services.filesystem;

import com.garnetor.debug.Category;
import com.ixretia.wasp.management.services.filesystem.config.FileSystemConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Map;

import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.URI;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.WaspSecurity;
import org.garnetor.wasp.types.MessageAttachment;
import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.management.services.filesystem.FileHandle;
import org.ixretia.wasp.management.services.filesystem.FileSystem;
import org.ixretia.wasp.management.services.filesystem.FileSystemException;
import org.ixretia.wasp.management.services.filesystem.GlobalInfo;
import org.ixretia.wasp.management.services.filesystem.GlobalQuota;
import org.ixretia.wasp.management.services.filesystem.Permissions;
import org.ixretia.wasp.management.services.filesystem.UserInfo;
import org.ixretia.wasp.management.services.filesystem.UserQuota;
import org.ixretia.wasp.webservice.RawService;

/**
 * One instance is the file-system service, the initialization callback and the raw request
 * handler, so direct calls and raw requests share the same root and collaborators.
 */
public class FileSystemImpl implements FileSystem,Initializable,RawService {
    protected static Category cat = Category.getCategory("com.ixretia.wasp.management.services.filesystem.FileSystemImpl");

    /**
     * Built-in defaults, used when configuration gives no value: 10*1024*1024 = 10,485,760 bytes
     * of disk, 1,048,576 bytes per file, and 500 files and 500 directories.
     */
    protected static final long MAX_DISK_USAGE=10*1024*1024;  //10 MB.
    protected static final long MAX_FILE_LENGTH=1024*1024;    //1 MB.
    protected static final int MAX_FILES=500;
    protected static final int MAX_DIRECTORIES=500;
    /**
     * Per-user upload and download allowances default to 20,971,520 bytes each and feed only
     * defaultUserQuota.
     */
    protected static final long MAX_UPLOAD=20*1024*1024;      //20 MB
    protected static final long MAX_DONWLOAD=20*1024*1024;    //20 MB

    /**
     * Each read in upload and copy fills at most 64500 bytes of the shared buffer.
     */
    public static final int BUFFER_SIZE =64500;
    /**
     * The buffer is a single static array shared by every instance and thread, so upload and copy
     * lock on it around each read and write step.
     */
    public static final byte[] buffer = new byte[BUFFER_SIZE];
    public static final String PUBLIC_DIR="PUBLIC";
    /**
     * Holding AllPermission is treated as the admin role; checkPermission with it throws
     * AccessControlException for any other caller.
     */
    public static final AllPermission ADMIN_ROLE = new AllPermission();

    /**
     * Real directory that every virtual path is resolved against and must stay inside; destroy
     * sets it to null.
     */
    protected File root;
    /**
     * root/PUBLIC. New files below it get different default rights, and the owner check in
     * setUserPermissions treats it like any other directory.
     */
    protected File publicDir;

    /**
     * Built in init after the root exists, each given this instance and the same systemStorage, so
     * they read and write the same rights and usage data.
     */
    protected FileSystemInfoStorage fsInfo;
    protected FSAccessController accessController;
    protected SystemStorage systemStorage;
    protected QuotaChecker quotaChecker;
    protected GlobalQuota defaultGlobalQuota;
    protected UserQuota defaultUserQuota;
    /**
     * Prefix of raw request paths. process cuts off length-1 characters so the prefix's last '/'
     * becomes the leading '/' of the virtual name.
     */
    protected String webRoot = "/util/FsService/data/";
    /**
     * Name of the directory under root path/system that holds the files.
     */
    protected String dataDir = "data";

    /**
     * Class object filled by class$ on first use and then reused.
     */
    static Class class$com$ixretia$wasp$management$services$filesystem$config$FileSystemConfig;

    /**
     * A null webRoot or dataDir in the configuration keeps the field's current default. Each quota
     * field is copied in its own try block, so a getter that throws leaves only that field at its
     * built-in value.
     */
    protected void initConfiguration(WebServiceContext context){
      // Gets the FileSystemConfig class through the lazily filled static field and narrows the
      // instance configuration to that type.
      FileSystemConfig config=(FileSystemConfig)
          context.getServiceInstanceConfigurable().narrow((class$com$ixretia$wasp$management$services$filesystem$config$FileSystemConfig == null) ? (class$com$ixretia$wasp$management$services$filesystem$config$FileSystemConfig = class$("com.ixretia.wasp.management.services.filesystem.config.FileSystemConfig")) : class$com$ixretia$wasp$management$services$filesystem$config$FileSystemConfig);
      String tmp = config.getWebRoot();
      if (tmp != null) this.webRoot = tmp;
      tmp = config.getDataDir();
      if (tmp != null) this.dataDir = tmp;


      FileSystemConfig.GlobalQuota global=config.getDefaultGlobalQuota();
      // Starts from the constants, so a missing global section gives 10 MB disk, 1 MB per file,
      // 500 files and 500 directories.
      this.defaultGlobalQuota=new GlobalQuota(MAX_DISK_USAGE,MAX_FILE_LENGTH, MAX_FILES, MAX_DIRECTORIES);
      if (global!=null){
        try{this.defaultGlobalQuota.maxDiskUsage=global.getMaxDiskUsage();}catch(Exception e){}
        try{this.defaultGlobalQuota.maxFileLength=global.getMaxFileLength();}catch(Exception e){}
        try{this.defaultGlobalQuota.maxFiles=global.getMaxFiles();}catch(Exception e){}
        try{this.defaultGlobalQuota.maxDirectories=global.getMaxDirectories();}catch(Exception e){}
      }

      FileSystemConfig.UserQuota user=config.getDefaultUserQuota();
      // The user default has the same four limits plus the 20 MB upload and download allowances.
      this.defaultUserQuota = new UserQuota( MAX_DISK_USAGE, MAX_FILE_LENGTH, MAX_FILES, MAX_DIRECTORIES, MAX_UPLOAD, MAX_DONWLOAD );
      if (user!=null){
        try{this.defaultUserQuota.maxDiskUsage=user.getMaxDiskUsage();}catch(Exception e){}
        try{this.defaultUserQuota.maxFileLength=user.getMaxFileLength();}catch(Exception e){}
        try{this.defaultUserQuota.maxFiles=user.getMaxFiles();}catch(Exception e){}
        try{this.defaultUserQuota.maxDirectories=user.getMaxDirectories();}catch(Exception e){}
        try{this.defaultUserQuota.download=user.getDownload();}catch(Exception e){}
        try{this.defaultUserQuota.upload=user.getUpload();}catch(Exception e){}
      }
    }



    /**
     * Configuration is read first because dataDir picks the directory. The root is built as the
     * file part of the root path URL, then "system", then dataDir. For example, a root path
     * "file:/srv/app/" gives /srv/app/system/data. systemStorage is created before the root is
     * given an owner, because the owner is stored through it.
     */
    public void init(WebServiceContext serviceContext){
        try {
            this.initConfiguration(serviceContext);
            // A root path that is not a valid URL raises MalformedURLException, which is an
            // IOException, so the catch at the end wraps it.
            this.root = new File ( new URL(serviceContext.getRootPath()).getFile() );
            this.root = new File(this.root,"system");
            this.root = new File(this.root,this.dataDir);
            this.systemStorage=new SystemStorageImpl(this);

            /*Creating filesystem root*/
            if( !this.root.exists() ) {
                // Only a root created by this call is given the owner "admin"; an existing root
                // keeps whatever owner it already has stored.
                if(!this.root.mkdirs())
                    throw (new RuntimeException("Root does not exists:"+this.root.getPath()));
                    // Reached only after mkdirs succeeds, because the throw above leaves the
                    // method otherwise.
                    try{
                    this.systemStorage.setOwner(this.root,"admin");
                    }catch(FileSystemException e){
                      cat.error("Unable to initialize file system - set permissions on root",e);
                      throw new RuntimeWrappedException("Unable to initialize file system - set permissions on root",e);
                    }
            }
            // These three are created only after the root exists, and all share systemStorage.
            this.fsInfo=new FileSystemInfoStorageImpl(this,this.systemStorage);
            this.accessController=new FSAccessControllerImpl(this, this.systemStorage);
            this.quotaChecker=new QuotaCheckerImpl (this, this.systemStorage);




             /*Creating public directory if it doesnt exists*/
            this.publicDir = new File (this.root, PUBLIC_DIR);
            // PUBLIC is set up only once: READ|WRITE under the null user id, owner "admin", and
            // one creation reported to fsInfo. Any failure stops init with a wrapped exception.
            if (!publicDir.exists()){
              try{
                if (!publicDir.mkdirs()) throw new RuntimeException("Unable to create public! "+publicDir);
                this.systemStorage.setPermissions(this.publicDir, null, Permissions.READ|Permissions.WRITE);
                this.systemStorage.setOwner(this.publicDir, "admin");
                fsInfo.publicCreated();
              } catch (Exception e){
                cat.error("Unable to create public!",e);
                throw new RuntimeWrappedException("Unable to create public! "+publicDir,e);
              }
            }

            // A PUBLIC that already exists must still be a directory, or init fails.
            if (!publicDir.isDirectory()) throw new RuntimeException("Unable to create public! "+publicDir);
        } catch (IOException e) {
            throw new RuntimeWrappedException("Unable to initialize file system service",e);
        }

    }

    /**
     * Only root is cleared. publicDir and the collaborators are still referenced afterwards.
     */
    public void destroy(){
        this.root=null;

    }

    public File getRoot(){
        return this.root;
    }

    /**
     * Turns the virtual name into a path relative to the root and rejects it if its canonical form
     * leaves the root, for example "/../x". The handle's path is built from the non-canonical
     * path, and its exists and isDirectory flags are taken at this moment. Example: "/a/b" gives
     * root/a/b and a handle "/a/b".
     */
    private FileHandle createFileHandle(String pathname) throws FileSystemException{
        File file = new File (this.root,vname2realname(pathname));
        if (!isInsideRoot(file)) throw new FileSystemException("Pathname \""+pathname+"\" does not denote file in the file system!");
        return new FileHandle(realname2vname(file.getPath()),file.exists(),file.isDirectory())   ;
    }

    /**
     * Makes no root check. list uses it only for children of a directory that has already been
     * checked.
     */
    private FileHandle createFileHandle(File file) throws FileSystemException{
      return new FileHandle(realname2vname(file.getPath()),file.exists(),file.isDirectory());
    }

    /**
     * Turns a handle back into a real File and repeats the root check, because a handle's path
     * comes from the caller.
     */
    private File createFile(FileHandle fileHandle) throws FileSystemException{
      if (fileHandle==null) throw new FileSystemException("Bad file handle: NULL!");
      String child = vname2realname(fileHandle.getPath());
      File requestedFile=new File(this.root,child);
      if (!isInsideRoot(requestedFile)) throw new FileSystemException("File Handle \""+fileHandle+"\" does not denote file in the file system!");
      return requestedFile;
    }

    /* true when the file is the root itself or lies inside it */
    private boolean isInsideRoot(File requestedFile) throws FileSystemException{
        try{
        // Canonical paths resolve ".." and symbolic links before the comparison. The separator
        // added to rootPath stops a sibling that shares the prefix from passing, for example root
        // /x/data against /x/data2/f.
        String rootPath = this.root.getCanonicalPath();
        String requestedPath = requestedFile.getCanonicalPath();
        if(!requestedPath.equals(rootPath) && !requestedPath.startsWith(rootPath+File.separator)) return false;
        return true;
        }catch (IOException e){
          throw new FileSystemException("Error:",e);
        }
    }


    /**
     * The name must begin with '/'. That slash is removed and the rest is given the platform
     * separator, so "/u/f.txt" becomes "u\f.txt" on Windows. An empty string fails at charAt(0)
     * with StringIndexOutOfBoundsException instead of FileSystemException.
     */
    public String vname2realname(String pathname) throws FileSystemException{
        if( pathname.charAt(0) != '/' )
            throw (new FileSystemException("Malformed file name:"+pathname));
        return pathname.substring(1).replace('/',File.separatorChar);
    }

    /**
     * Compares plain text, not canonical paths, so the argument must start with root.getPath()
     * written the same way. Example: root "/r" and "/r/u/f" give "/u/f"; "/r" itself gives "" and
     * then "/".
     */
    public String realname2vname(String pathname)  throws FileSystemException{
        if ( !pathname.startsWith(this.root.getPath())) {
            throw new FileSystemException("Malformed file name:"+pathname);
        }
        String truncated= pathname.substring(this.root.getPath().length()).replace(File.separatorChar,'/');

        if(truncated.length()==0) truncated="/";
        // Adds the leading slash when the remainder lacks one, as happens when the root text ends
        // in a separator.
        if ( truncated.charAt(0)!='/') return '/'+truncated;
        return truncated;
    }

    /**
     * Inside PUBLIC, found by a path prefix test, the creator gets READ|WRITE. Elsewhere the null
     * user id entry gets READ and the creator gets READ|WRITE. With an anonymous creator outside
     * PUBLIC, userId is null, so the only entry set is READ|WRITE under null.
     */
    private void setPermissionsForNewFile(File realFile, String userId)throws FileSystemException{
      String filePath = realFile.getPath();
      if (filePath==null) return;
      if (filePath.startsWith(this.publicDir.getPath())){
        this.systemStorage.setPermissions(realFile, userId,Permissions.READ|Permissions.WRITE);
      }
      else{
        if (userId!=null) this.systemStorage.setPermissions(realFile, null,Permissions.READ);
        this.systemStorage.setPermissions(realFile,userId,Permissions.READ|Permissions.WRITE);
      }
    }

    /**
     * Order: CREATE access check, then quota, then createNewFile. The file count and owner are
     * recorded only when a new file was made; an existing file returns false and changes nothing.
     * No rights are set, which lets copy give the file the source's rights.
     */
    private boolean createNewRealFileWithNoPermissions (File realFile, String userId) throws FileSystemException, IOException{

        this.accessController.checkAccess(realFile, userId,Permissions.CREATE);
        this.quotaChecker.checkQuota(userId);
        boolean result = realFile.createNewFile();
        if (result){
          fsInfo.filesCreated(1);
          this.systemStorage.setOwner(realFile,userId);
        }
        return result;
    }

     /**
      * The normal creation path: it also applies the default rights for the file's location.
      */
     private boolean createNewRealFile (File realFile, String userId) throws FileSystemException, IOException{
        boolean result = createNewRealFileWithNoPermissions(realFile,userId);
        if (result) setPermissionsForNewFile(realFile,userId);
        return result;
    }
    /**
     * A null pathname is refused here. A pathname without a leading '/' is refused later by
     * vname2realname.
     */
    public FileHandle getFile(String pathname) throws FileSystemException{
        if (pathname==null) throw new FileSystemException("Unable to get file for NULL pathname");
        return this.createFileHandle(pathname);
    }

    /**
     * Joins the parent's virtual path and the name with '/'. The name may hold further segments,
     * and createFileHandle checks the result against the root.
     */
    public FileHandle getFile(FileHandle parent, String pathname) throws FileSystemException{
        return this.createFileHandle(parent.getPath()+'/'+pathname);
    }

    public boolean createNewFile(FileHandle file) throws FileSystemException, IOException{
      String userId = this.getUserId();
      File realFile = this.createFile(file);

      return createNewRealFile(realFile,userId);
    }

    /**
     * Returns null when the file already exists or could not be created.
     */
    public FileHandle  createNewFile(FileHandle parent, String name) throws FileSystemException, IOException{
      FileHandle result = this.getFile(parent,name);
      if (this.createNewFile(result)) return result;
      return null;
    }

    /**
     * A directory directly under "/" whose name equals the caller's id is the caller's home, and
     * it is removed without a REMOVE check. A directory that holds only system entries has them
     * deleted first so it can be removed. Any other entry leaves it non-empty, and File.delete
     * then returns false. On success the counters are changed for the stored owner, and the file's
     * rights entry is removed.
     */
    public boolean delete(FileHandle file) throws FileSystemException{
      File realFile = this.createFile(file);
      boolean skipCheck = false;
      String parent = file.getParent();
      if (parent!=null && parent.equals("/")){
        String name = file.getName();
        if (name!=null&& name.equals(getUserId()) && file.isDirectory()) skipCheck=true;
      }
      if (!skipCheck){
        // getUserId is called again here; it reads the invoker's principal each time.
        this.accessController.checkAccess(realFile, getUserId(),Permissions.REMOVE);
      }
      boolean isDir =realFile.isDirectory();
      if (isDir){
          File[] sub = realFile.listFiles();
          boolean onlySystem=true;
          for (int i=0;i<sub.length;i++){
            if(!this.systemStorage.isSystem(sub[i])){
              onlySystem=false;
              break;
            }
          }
         // Also true for an empty directory, in which case the loop deletes nothing.
         if (onlySystem){
           for (int i=0;i<sub.length;i++){
             sub[i].delete();
           }
         }

      }
      // Taken before deletion, because a deleted file reports length 0; for directories the value
      // is not used.
      long size=realFile.length();
      PermissionRecord permissionRecord=this.systemStorage.getPermissionRecord(realFile);
      // The owner is read before deletion because the rights entry is removed after a successful
      // delete.
      String owner = permissionRecord.getOwner(realFile.getName());
      boolean result=realFile.delete();

     if (result) {
       if (isDir) fsInfo.directoriesRemoved(1,owner);
       else{
         fsInfo.filesRemoved(1,owner);
         fsInfo.fileSizeChanged(-size,owner);
       }
       permissionRecord.revomeFileRights(realFile.getName());
       this.systemStorage.updatePermissionRecord(permissionRecord);
     }

      return result;
    }

    /**
     * Needs READ on the directory. Returns null when the path is not a directory or cannot be
     * listed, and leaves out entries that systemStorage marks as system.
     */
    public FileHandle[] list(FileHandle file) throws FileSystemException{
       File realFile = this.createFile(file);
       this.accessController.checkAccess(realFile, getUserId(),Permissions.READ);
       File[] sub = realFile.listFiles();
       if (sub==null) return null;
       ArrayList result=new ArrayList();
       for (int i =0; i<sub.length; i++){
         if (!this.systemStorage.isSystem(sub[i])){
           result.add( this.createFileHandle(sub[i]));
         }
       }
       return (FileHandle[]) result.toArray(new FileHandle[result.size()]);
    }

    /**
     * Creates one level only, so the parent must exist. It follows the same steps as
     * createNewRealFile: CREATE check, quota, create, count, owner, default rights.
     */
    public boolean mkdir(FileHandle file) throws FileSystemException{
      File realFile =this.createFile(file);
      String userId = getUserId();
      this.accessController.checkAccess(realFile, userId, Permissions.CREATE);
      this.quotaChecker.checkQuota(getUserId());
      boolean result=realFile.mkdir();
      if (result){
        fsInfo.directoriesCreated(1);
        this.systemStorage.setOwner(realFile,userId);
        this.setPermissionsForNewFile(realFile, userId);
      }
      return result;
    }

    /**
     * Climbs to the nearest existing ancestor, then creates each missing level on the way back,
     * each with its own CREATE check, quota check, count, owner and rights. It returns 1 only when
     * this level was made here. Example: root/a exists and root/a/b/c is asked for. mkdirs(a)
     * returns 0, then b is created and returns 1, then c is created and returns 1.
     */
    protected int mkdirs(File file) throws FileSystemException{
      if (file.exists()) return 0;
      String parent = file.getParent();
      if (parent==null) return 0;
      File parentFile = new File(parent);
      int result =  mkdirs(parentFile)  ;

      // If the parent could not be made, this level is not tried, and the parent's result, 0, is
      // passed up.
      if (parentFile.exists()){
        String userId = getUserId();
        this.accessController.checkAccess(file,userId,Permissions.CREATE);
        this.quotaChecker.checkQuota(getUserId());
        if (file.mkdir()){
          fsInfo.directoriesCreated(1);
          this.systemStorage.setOwner(file,userId);
          this.setPermissionsForNewFile(file, userId);
          return 1;
        }
        return 0;
      }
      return result;
    }

     /**
      * True only when the deepest requested directory was created by this call; false when it
      * already existed.
      */
     public boolean mkdirs(FileHandle file) throws FileSystemException{
       int result=this.mkdirs(this.createFile(file));
       return result>0;
    }


    /**
     * Needs READ. It refuses when the file length plus what the user has already downloaded
     * reaches the allowance; an allowance of 0 or less means no limit. Example: allowance 20 MB,
     * 19 MB used and a 1 MB file give 20 MB >= 20 MB, so it is refused. The open stream goes to
     * the attachment and is closed by its reader, as process does. fsInfo records the full length
     * before any byte is read.
     */
    public void download(FileHandle file, MessageAttachment result) throws FileSystemException,FileNotFoundException,IOException{
          FileInputStream data = null;
          File realFile=this.createFile(file);
          String userId = this.getUserId();
          this.accessController.checkAccess(realFile, userId,Permissions.READ);
          long length= realFile.length();
           UserInfo userInfo=this.systemStorage.getInfo(userId);
          UserQuota userQuota= this.systemStorage.getQuota(userId);
          if (length + userInfo.download >= userQuota.download && userQuota.download>0){
            throw new FileSystemException("Quota exceeeded. maxDownload:"+userQuota.download);
          }
          data = new FileInputStream(realFile);
          result.setData(data);
          fsInfo.download(length);
    }

    /**
     * Takes a snapshot of user and global usage, then creates the file with the default rights or
     * requires WRITE on an existing one. FileOutputStream truncates it. The finally block records
     * the uploaded bytes and the net size change: overwriting a 5,000-byte file with 3,000 bytes
     * gives -2,000. It closes both streams, the source included.
     */
    public void upload(FileHandle file, MessageAttachment content) throws FileSystemException,IOException,FileNotFoundException{
        InputStream source = content.getData();
        FileOutputStream data = null;
        long startSize=0;
        String userId = this.getUserId();
        long currentlyUploaded=0;
        try{
          UserInfo userInfo=this.systemStorage.getInfo(userId);
          GlobalInfo globalInfo = this.systemStorage.getInfo();
          UserQuota userQuota= this.systemStorage.getQuota(userId);
          GlobalQuota globalQuota = this.systemStorage.getQuota();
          long upload=userInfo.upload;
          long diskUsage=userInfo.used;
          long globalDiskUsage = globalInfo.used;
          File realFile=this.createFile(file);
          if (!realFile.exists()){
            createNewRealFile(realFile,userId);
          }else{
            this.accessController.checkAccess(realFile, userId,Permissions.WRITE);
          }
          startSize=realFile.length();
          data= new FileOutputStream(realFile);

          int peak;
          // The limits are checked before each read against running totals, so a limit is enforced
          // per buffer and is reached even when no data is left. Example with maxFileLength
          // 1,048,576 and full reads: a 1,000,000-byte file passes, since 16 reads total exactly
          // 1,000,000. A 1,100,000-byte file fails at 1,096,500 after 17 reads.
          for(;;){
            synchronized (buffer){
              if (upload >= userQuota.upload && userQuota.upload>0)
                  throw new FileSystemException("User Quota exceeeded. maxUpload:"+userQuota.upload);
              if (currentlyUploaded >= userQuota.maxFileLength && userQuota.maxFileLength>0)
                  throw new FileSystemException("User Quota exceeeded. maxFileLength:"+userQuota.maxFileLength);
              if (currentlyUploaded >= globalQuota.maxFileLength && globalQuota.maxFileLength>0)
                  throw new FileSystemException("Global Quota exceeeded. maxFileLength:"+globalQuota.maxFileLength);
              if (diskUsage >= userQuota.maxDiskUsage && userQuota.maxDiskUsage>0)
                  throw new FileSystemException("User Quota exceeeded. maxDiskUsage:"+userQuota.maxDiskUsage);
              if (globalDiskUsage >= globalQuota.maxDiskUsage && globalQuota.maxDiskUsage>0)
                  throw new FileSystemException("Global Quota exceeeded. maxDiskUsage:"+globalQuota.maxDiskUsage);

              peak = source.read(buffer);
              if ( peak == -1) break;
              upload+=peak;
              currentlyUploaded+=peak;
              diskUsage+=peak;
              globalDiskUsage+=peak;
              data.write(buffer,0,peak);
            }
          }
        }catch(FileSystemException e){
          // a refused upload leaves no file behind
          if (data!=null){
            // Closed and set to null before delete, so the file can be removed and finally does
            // not close it again; delete still needs REMOVE unless the home rule applies.
            data.close();
            data=null;
            delete(file);
          }
          throw e;
        }finally{
          if (currentlyUploaded>0) this.fsInfo.upload(currentlyUploaded);
          long count=currentlyUploaded-startSize;
          if (count!=0) this.fsInfo.fileSizeChanged(count);
          if (data!=null) data.close();
          data= null;
          source.close();
        }
    }

    /**
     * The quota is checked before anything is opened. The caller needs READ on the source. An
     * existing destination needs WRITE, and copying a file onto itself returns early while finally
     * still closes the source. The disk limits are checked after each write, so the bytes that
     * cross a limit are already in the destination when the exception is thrown. The finally block
     * records copied bytes minus the destination's starting size.
     */
    public void copy(FileHandle from, FileHandle to) throws FileSystemException, FileNotFoundException,IOException{
      FileInputStream source=null;
      FileOutputStream destination=null;
      long startSize =0;
      long copied=0;
      String userId = getUserId();

      this.quotaChecker.checkQuota(userId);
      try{
        File realSourceFile=this.createFile(from);
        this.accessController.checkAccess(realSourceFile,userId,Permissions.READ);
        source = new FileInputStream(realSourceFile);
        File realFile=this.createFile(to);
        // A newly created destination takes over the source's user and other rights entries,
        // stored under the destination name.
        if (!realFile.exists()){
          this.createNewRealFileWithNoPermissions(realFile, userId);
          PermissionRecord permissionRecord= this.systemStorage.getPermissionRecord(realSourceFile);
          String name=realSourceFile.getName();
          Map usersPerms=permissionRecord.getUsersFileRights(name);
          Integer others=permissionRecord.getOthersFileRights(name);
          if (!realFile.getPath().equals(realSourceFile.getPath())){
            permissionRecord= this.systemStorage.getPermissionRecord(realFile);
          }
          permissionRecord.setUsersFileRights(realFile.getName(),usersPerms);
          permissionRecord.setOthersFileRights(realFile.getName(),others);
          this.systemStorage.updatePermissionRecord(permissionRecord);
        }else{
          this.accessController.checkAccess(realFile, userId,Permissions.WRITE);
          // Comparing canonical paths also catches two spellings of the same file, such as
          // "/a/../f" and "/f".
          if (realFile.getCanonicalPath().equals(realSourceFile.getCanonicalPath())) return;
        }


        UserInfo userInfo=this.systemStorage.getInfo(userId);
        GlobalInfo globalInfo = this.systemStorage.getInfo();
        UserQuota userQuota= this.systemStorage.getQuota(userId);
        GlobalQuota globalQuota = this.systemStorage.getQuota();
        long diskUsage = userInfo.used;
        long globalDiskUsage=globalInfo.used;
        startSize=realFile.length();
        destination= new FileOutputStream(realFile);
        for(;;){
          synchronized(buffer){
            int peak = source.read(buffer);
            if ( peak == -1 ) break;
            destination.write( buffer, 0, peak );
            copied+=peak;
            diskUsage+=peak;
            globalDiskUsage+=peak;
          }
          if (diskUsage >= userQuota.maxDiskUsage && userQuota.maxDiskUsage>0)
              throw new FileSystemException("User Quota exceeeded. maxDiskUsage:"+userQuota.maxDiskUsage);
          if (globalDiskUsage >= globalQuota.maxDiskUsage && globalQuota.maxDiskUsage>0)
              throw new FileSystemException("Global Quota exceeeded. maxDiskUsage:"+globalQuota.maxDiskUsage);
        }
      }finally{
        long count =copied-startSize;
        if (count!=0) this.fsInfo.fileSizeChanged(count);
        if (destination!=null) destination.close();
        if (source!=null) source.close();
      }
    }

     /**
      * Needs WRITE on an existing target and on the target's parent, and READ and REMOVE on the
      * source. If renameTo fails, nothing is recorded and no exception is thrown. After a
      * successful rename, a replaced target is counted as removed. The source's entries move to
      * the target name, and the caller becomes owner with READ|WRITE added.
      */
     public void move(FileHandle from, FileHandle to) throws FileSystemException{
        String userId = getUserId();
        File realFileTo = this.createFile(to);
        File realFileFrom = this.createFile(from);
        if (realFileTo.exists()){
          this.accessController.checkAccess(realFileTo, userId,Permissions.WRITE);
        }
        File parentFile=realFileTo.getParentFile();
        this.accessController.checkAccess(parentFile, userId, Permissions.WRITE);
        this.accessController.checkAccess(realFileFrom, userId,Permissions.READ);
        this.accessController.checkAccess(realFileFrom, userId,Permissions.REMOVE);
        boolean targetExisted=realFileTo.exists();
        boolean targetWasDir=realFileTo.isDirectory();
        if (realFileFrom.renameTo(realFileTo)){

          if (targetExisted){
            if (targetWasDir) fsInfo.directoriesRemoved(1);
            else fsInfo.filesRemoved(1);
          }
          PermissionRecord permsFrom=this.systemStorage.getPermissionRecord(realFileFrom);
          String fileNameTo=realFileTo.getName();
          String fileNameFrom = realFileFrom.getName();
          Map userPerms=permsFrom.getUsersFileRights(fileNameFrom);
          Integer other=permsFrom.getOthersFileRights(fileNameFrom);
          permsFrom.revomeFileRights(fileNameFrom);
          // The source record is saved before the target's is loaded, so if both names share one
          // stored record, the loaded copy already lacks the removed entry.
          this.systemStorage.updatePermissionRecord(permsFrom);

          PermissionRecord permsTo=this.systemStorage.getPermissionRecord(realFileTo);

          permsTo.setUsersFileRights(fileNameTo, userPerms);
          permsTo.setOwner(fileNameTo, userId);
          permsTo.setOthersFileRights(fileNameTo, other);
          permsTo.addRights(userId,fileNameTo,Permissions.READ|Permissions.WRITE);
          this.systemStorage.updatePermissionRecord(permsTo);
        }
      }

    /**
     * Needs an authenticated caller and makes root/<userId> with no access or quota check. An
     * existing home is left as it is. The new directory is counted, and the user gets READ|WRITE
     * and ownership. This is the directory that delete lets its owner remove without REMOVE.
     */
    public void createAccount()throws FileSystemException{
      String userId = this.getUserId();
      if (userId==null)throw new FileSystemException("To create account You must be authenticated!");
      File home = new File(this.getRoot(),userId);
      if (home.exists())return;
      if (home.mkdirs()){
        fsInfo.directoriesCreated(1);
        this.systemStorage.setPermissions(home, userId, Permissions.READ|Permissions.WRITE);
        this.systemStorage.setOwner(home,userId);
        return;
      }
      throw new FileSystemException("Unable to create account:"+userId);

    }

    /**
     * Returns systemStorage's global usage unchanged.
     */
    public GlobalInfo getInfo() throws FileSystemException{
      return this.systemStorage.getInfo();
    }

    /**
     * Returns systemStorage's usage for the given user unchanged.
     */
    public UserInfo getInfo(String userId) throws FileSystemException{
      return this.systemStorage.getInfo(userId);
    }
    
    /**
     * Returns the stored global quota unchanged.
     */
    public GlobalQuota getGlobalQuota() throws FileSystemException{
      return this.systemStorage.getQuota();
    }

    /**
     * Two checks: an anonymous caller gets FileSystemException, and a caller without AllPermission
     * gets the unchecked AccessControlException from checkPermission.
     */
    public void setGlobalQuota(GlobalQuota quota) throws FileSystemException{
      if (this.getUserId()==null) throw new FileSystemException("Unauthorized user cannot set quota");
      WaspSecurity.checkPermission(ADMIN_ROLE);
      this.systemStorage.setQuota(quota);
    }

    /**
     * Returns the stored quota for the given user unchanged.
     */
    public UserQuota getUserQuota(String userId) throws FileSystemException{

      return this.systemStorage.getQuota(userId);

    }

    /**
     * Same two checks as setGlobalQuota before the user's quota is stored.
     */
    public void setUserQuota(String userId, UserQuota quota) throws FileSystemException{
      if (this.getUserId()==null) throw new FileSystemException("Unauthorized user cannot set quota");

      WaspSecurity.checkPermission(ADMIN_ROLE);

      this.systemStorage.setQuota(userId, quota);
    }

    /**
     * Adds derived flags to the stored ones. Any directory named PUBLIC, at any depth, gets
     * CREATE. Other directories get CREATE when WRITE is set, and REMOVE when the user has WRITE
     * on the parent, which the root itself cannot have. Files get REMOVE from WRITE on the parent.
     * Example: WRITE on /u and READ stored on /u/f give READ|REMOVE for /u/f.
     */
    public Permissions getUserPermissions(String userId, FileHandle file) throws FileSystemException{
      File realFile = this.createFile(file);
      int permissions = this.systemStorage.getPermissions(realFile,userId);
      if ( realFile.isDirectory()){
        if(realFile.getName().equals(PUBLIC_DIR)){
          permissions |= Permissions.CREATE;
        }else{

          if ((permissions & Permissions.WRITE)>0){
            permissions|=Permissions.CREATE;
          }
          File parent = realFile.getParentFile();
          if (realFile.getPath().length()> this.root.getPath().length() && (this.systemStorage.getPermissions(parent,userId) & Permissions.WRITE )>0){
                permissions|=Permissions.REMOVE;
          }

        }
      }else{
        File parent = realFile.getParentFile();
        int parentPerm=this.systemStorage.getPermissions(parent, userId);
        if (( parentPerm & Permissions.WRITE)> 0)
           permissions|=Permissions.REMOVE;
      }
      return new Permissions(permissions);
    }

    /**
     * Only READ and WRITE are stored on the file. REMOVE is stored as WRITE on the parent, added
     * when it is asked for and taken away when it is not, which also changes the user's rights on
     * the file's siblings. CREATE, allowed only on directories, becomes WRITE on the directory.
     * Changing the file needs the owner, an admin, or no recorded owner, and changing the parent
     * follows the same rule for the parent's owner. Example: the owner asks for READ|REMOVE on
     * /u/f, so /u gains WRITE and f gets READ.
     */
    public void setUserPermissions(String userId, FileHandle file, Permissions permissions) throws FileSystemException{
      File realFile = this.createFile(file);
      String owner = this.systemStorage.getOwner(realFile);
      String caller = getUserId();
      boolean adminRole;
      try{
        // Admin status is found by catching AccessControlException, so callers without full rights
        // can still continue as owners.
        WaspSecurity.checkPermission(new AllPermission());
        adminRole=true;
      }catch(AccessControlException e){
        adminRole=false;
      }

      int flag = permissions.getFlag();
      flag = (flag&(Permissions.READ|Permissions.WRITE));
      if (owner!=null && !owner.equals(caller)&& !adminRole) throw new FileSystemException("Only owner \""+owner+"\" can set rights. \""+userId+"\" is not owner.");

      if (permissions.implies(Permissions.REMOVE)){
        File parent = realFile.getParentFile();
        if (realFile.getPath().length()> this.root.getPath().length()){
          String parentOwner= this.systemStorage.getOwner(parent);
          if (parentOwner!=null && !parentOwner.equals(caller)&&!adminRole) throw new FileSystemException("Access denied!");
          this.systemStorage.addPermissions(parent,userId,Permissions.WRITE);
        }else{
          // At the root there is no parent inside the file system, so REMOVE is stored as WRITE on
          // the root itself.
          flag|=Permissions.WRITE;
        }
      }else{
        File parent = realFile.getParentFile();
        if (realFile.getPath().length()> this.root.getPath().length()){
          String parentOwner= this.systemStorage.getOwner(parent);
          if (parentOwner !=null &&  !parentOwner.equals(caller)&&!adminRole) throw new FileSystemException("Access denied!");
          int parentPerm= this.systemStorage.getPermissions(parent,userId);
          parentPerm &=~Permissions.WRITE;
          this.systemStorage.setPermissions(parent,userId,parentPerm);
        }
      }
      if (permissions.implies(Permissions.CREATE)){
        if(!realFile.isDirectory()) throw new FileSystemException("Unable to set CREATE permission for file. (It is possible only for directories)");
        flag|=Permissions.WRITE;
      }

      this.systemStorage.setPermissions(realFile,userId,flag);

    }



    /**
     * Reads the stored owner of the file with no permission check.
     */
    public String getOwner(FileHandle file) throws FileSystemException{
      return this.systemStorage.getOwner(this.createFile(file));
    }



    /**
     * Same two checks as the quota setters before the new owner is stored.
     */
    public void setOwner(FileHandle file, String userId) throws FileSystemException{
      if (this.getUserId()==null) throw new FileSystemException("Unauthorized user cannot set owner");
      WaspSecurity.checkPermission(ADMIN_ROLE);
      this.systemStorage.setOwner(this.createFile(file),userId);
    }


    /**
     * Name of the invoker's first principal, or null when the call is not authenticated. Callers
     * pass that null on as the user id for checks and storage.
     */
    protected static String getUserId(){
      Principal principal = WaspSecurity.getInvokerFirstPrincipal();
      if (principal!=null) return principal.getName();
      return null;
    }

     /**
      * Returns the defaults filled in by initConfiguration, or null before init.
      */
     public GlobalQuota getDefaultGlobalQuota(){
      return this.defaultGlobalQuota;
    }

    public UserQuota getDefaultUserQuota(){
      return this.defaultUserQuota;
    }

    /**
     * The webRoot prefix is cut from the URI path, backslashes become '/', and the file is served
     * through download, so READ and the download allowance apply to the invoker. Data is copied in
     * 8 KB chunks. Any exception gives a 500 HTML page that holds the escaped message. A failure
     * while writing that page is only logged, together with the first exception.
     */
    public void process(Connection connection){
        cat.debug("RAW-SERVICE Process ...");

        OutputMessage out = connection.getOutputMessage();
        URI uri = connection.getURI();
        cat.debug("   uri = " + uri);

        String fileName = null;
        try{
            fileName = uri.getPath();
            // Example: "/util/FsService/data/a/b.txt" with a webRoot of 21 characters gives
            // substring(20), which is "/a/b.txt".
            fileName = fileName.substring( this.webRoot.length() - 1 );
            fileName = fileName.replace('\\','/');

          MessageAttachment atch = new MessageAttachment();
          this.download(this.getFile(fileName), atch);

          cat.debug(" file downloaded");
          InputStream in = atch.getData();
          try{
            byte[] bytes = new byte[8192];
            int len = 0;

            while ( (len = in.read(bytes)) != -1 ) {
                out.write(bytes,0,len);
            }
          }finally{
            in.close();
          }
            cat.debug(" file written");
            out.flush();
            cat.debug("    DONE");
        }
        catch(Exception e){
            cat.error("IO error occured ",e);
            try{
                out.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
                out.setContentType("text/html");
                out.write( ("<html>" +
                            "<body>" +
                            "<h1>500: Error:</h1>" +
                            "<p>"+escapeHtml(e.getMessage())+"</p>" +
                            "</body>" +
                            "</html>").getBytes()
                           );
                out.flush();
                cat.debug("File Not Found");
            }
            catch(Exception ee){
                  cat.error("Error occured ",e);
                }
            return;
        }
    }

    /* escapes text placed into the HTML error page */
    private static String escapeHtml(String text){
        // A null message becomes the text "null", the same as string concatenation would give.
        // Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
        if (text==null) return "null";
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i=0;i<text.length();i++){
            char c = text.charAt(i);
            switch (c){
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

      /**
       * Loads the class by name and turns ClassNotFoundException into NoClassDefFoundError, so a
       * missing config class fails as an error, not a checked exception.
       */
      static Class class$(String name) {
        try {

            return Class.forName(name);

        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }

    }
}
