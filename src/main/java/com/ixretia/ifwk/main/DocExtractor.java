package com.ixretia.ifwk.main;

import com.ixretia.ifwk.ifaces.IDocCopyProgressDialog;
import com.ixretia.ifwk.util.FileUtils;
import com.ixretia.ifwk.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

/**
 * This system copies all files from documentation directory
 * to the temporary directory. It preserves the directory structure.
 */
public class DocExtractor implements Runnable{

  private String tmpDir = null;
  private IDocCopyProgressDialog copyPanel = null;
  private Product installedProduct = null;
  private List filesToCopyList = null;

  public DocExtractor(IDocCopyProgressDialog copyPanel, String tmpDir,
      Product product)
  {
    this.copyPanel = copyPanel;
    this.tmpDir = tmpDir;
    this.installedProduct = product;
  }

  /**
   * Runs on its own thread. Copy errors end the run silently, and progress may stop below 100.
   */
  public void run(){
    extractDocumentation();
  }

  private void extractDocumentation(){
    // The copy list must exist before copying, because the size total iterates it.
    this.filesToCopyList = createCopyList();
    try {
      copyDocumentation();
    } catch (IOException e) {
      // Copy errors are ignored.
    }
  }
  
  /**
   * Create list of SourceFiles which should be copied to temporary directory.
   * 
   * @return List of SourceFile objects.
   */
  private List createCopyList(){
    // Directories are skipped. Each file gets one destination, which keeps its subdirectory. For
    // example, "api/a.html" with documentation path "doc" goes to tmpDir + "/doc/api", while
    // "a.html" goes to tmpDir + "/doc".
    ArrayList copyList = new ArrayList();
    //get path of destination
    String docPath = this.installedProduct.getDocumentationPath();
    //get map with files from source
    Map sourceFiles = this.installedProduct.getProductSource().getMapOfDocumentationEntries();
    
    Iterator i = sourceFiles.keySet().iterator();
    while (i.hasNext()){
      //path from source
      String srcPath = (String)i.next();
      //full path from source
      String fullSrcPath = new String(docPath + "/" + srcPath);
      //get native path from current path
      String nativePath = (String)sourceFiles.get(srcPath);
      //create source file entry
      SourceFile srcFile = new SourceFile(srcPath, nativePath);
      String destination = null;
      //check if the path is directory
      if (!this.installedProduct.getProductSource().isSourcePathDirectory(fullSrcPath)){
        //a file in the top documentation directory goes directly to it, otherwise keep its subdirectory
        if (srcPath.indexOf("/") == -1){
          destination = new String(this.tmpDir + "/" + 
              this.installedProduct.getDocumentationPath());  
        }else{
          destination = new String(this.tmpDir + "/" 
              + this.installedProduct.getDocumentationPath() + "/" 
              + srcPath.substring(0, srcPath.lastIndexOf("/")));
        }
        srcFile.addDestination(destination);
      copyList.add(srcFile);
      }
    }
        
    return copyList;
  }
  
  private long getDocumentationSize()
  {
    long distributionSize = 0;
    
    ProductSource source = this.installedProduct.getProductSource();
    //get path of destination
    String docPath = this.installedProduct.getDocumentationPath();
    // Jar entry names always use "/". For example, "doc\api" becomes "doc/api" for the lookup.
    if (this.installedProduct.getProductSource().sourceIsJarFile())
      docPath = StringUtils.replace(docPath, File.separator, "/");

    Iterator i = filesToCopyList.iterator();
    while (i.hasNext())
    {
      SourceFile sf = (SourceFile)i.next();

      // INFO: we have to get the real size of the file from the sourceJar and multiply it
      // by the size of destination list.
      // E.g.: If we have just one source file and this source file will be save in four
      // destinations then we have to add size of the source file four-times.
      if (source.sourceIsJarFile())
      {
        JarEntry e = source.getSourceJar().getJarEntry(new String(docPath + "/" + sf.getPath()));
        // Here every file has exactly one destination, so each file adds its size once.
        distributionSize = distributionSize + (e.getSize() * sf.getDestinationList().size());
      }else{
        File f = new File(source.getSourceDir() + File.separator + sf.getNativePath());
        distributionSize = distributionSize + (f.length() * sf.getDestinationList().size());
      }
    }

    return distributionSize;
  }

  /**
   * Copy the documentation files to their
   * destination directories.
   * 
   * @exception IOException when something is wrong with the source.
   */
  private void copyDocumentation() throws IOException
  {
    long currentSize     = 0;
   
    // The total is computed before copying starts. If it is 0, the division below gives NaN and
    // Math.round turns it into 0.
    long distributionSize = getDocumentationSize();
    
    ProductSource source = this.installedProduct.getProductSource();
    //get path of destination
    String docPath = this.installedProduct.getDocumentationPath();
    if (this.installedProduct.getProductSource().sourceIsJarFile())
      docPath = StringUtils.replace(docPath, File.separator, "/");

    Iterator i = filesToCopyList.iterator();
    while (i.hasNext())
    {
      SourceFile sf = (SourceFile)i.next();
      if (this.installedProduct.getProductSource().sourceIsJarFile())
      {
        JarEntry e = source.getSourceJar().getJarEntry(new String(docPath + "/" + sf.getPath()));
        Iterator j = sf.getDestinationList().iterator();
        while (j.hasNext())
        {
          currentSize = currentSize + e.getSize();     
          String d = (String)j.next();
          // Destinations are stored with "/" and converted to native separators for the file
          // system.
          String dir = new String(StringUtils.replace(d, "/", File.separator));
          FileUtils.extractFileToDestination(source.getSourceJar(), e, sf.getName(), dir);

          // percentage of the progress, display results
          double p = (((double)currentSize / (double)distributionSize) * 100);
          int perc = (int)Math.round(p);
          this.copyPanel.setProgress(perc);
        }
      }else{
        File f = new File(source.getSourceDir() + File.separator + sf.getNativePath());
        Iterator j = sf.getDestinationList().iterator();
        while (j.hasNext())
        {
          currentSize = currentSize + f.length();
          String d = (String)j.next();
          String dir = new String(StringUtils.replace(d, "/", File.separator));
          FileUtils.copyFileToDestination(f, sf.getName(), dir);

          // percentage of the progress, display results
          double p = (((double)currentSize / (double)distributionSize) * 100);
          int perc = (int)Math.round(p);
          this.copyPanel.setProgress(perc);
        }
      }
    }
  }
}
