package com.ixretia.ifwk.main;

import com.ixretia.ifwk.IfwkException;
import com.ixretia.ifwk.component.CopyPath;
import com.ixretia.ifwk.ifaces.IProgressPanel;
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
 * This system copies all included files from the distribution to
 * the installation directories. It preserves the directory structure
 * and set destinations which are defined in the installation xml.
 */
public class FileTransporter {

  /**
   * Both lists only grow: the prepare methods append and nothing clears them.
   */
  private long distributionSize = 0L;
  private List filesToCopyList = new ArrayList();
  private List filesToDeleteList = new ArrayList();

  ProductSource installationSource = null;
  IProgressPanel copyPanel = null;

  protected FileTransporter(ProductSource installationSource)
  {
    this.installationSource = installationSource;
  }

  protected void setGUIInterface(IProgressPanel copyPanel)
  {
    this.copyPanel = copyPanel;
  }

  /**
   * Prepare list of files which will be copied to the
   * installation directory. Use installation paths and 
   * included installation components.
   *
  */
  protected void prepareCopyList(List paths)
  {
    // Appends to the list, so calling this twice lists every file twice.
    this.filesToCopyList.addAll(createCopyList(paths));
  }

  /**
   * Prepare list of files which will be deleted from the
   * installation directory.
   *
  */
  protected void prepareDeleteList(List paths)
  {
    this.filesToDeleteList.addAll(createDeleteList(paths));
  }
  
  protected long getDistributionSize()
  {
    // copyDistribution() divides by the value stored here. Call this after the copy list is final
    // and before copying.
    this.distributionSize = 0;
    
    Iterator i = this.filesToCopyList.iterator();
    while (i.hasNext())
    {
      SourceFile sf = (SourceFile)i.next();

      // INFO: we have to get the real size of the file from the sourceJar and multiply it
      // by the size of destination list.
      // E.g.: If we have just one source file and this source file will be save in four
      // destinations then we have to add size of the source file four-times.
      if ((this.installationSource.sourceIsJarFile()) && (!sf.isExternalFile()))
      {
        JarEntry e = this.installationSource.getSourceJar().getJarEntry(new StringBuffer().append(this.installationSource.getDistributionPrefix()).append("/").append(sf.getPath()).toString());
        // For example, a 1000-byte entry with four destinations adds 4000.
        this.distributionSize = this.distributionSize + (e.getSize() * sf.getDestinationList().size());
      }
      else
      {
        File f = new File(this.installationSource.getSourceDir() + File.separator + sf.getNativePath());
        this.distributionSize = this.distributionSize + (f.length() * sf.getDestinationList().size());
      }
    }

    return this.distributionSize;
  }
  
  /**
   * Copy the files from the copy list
   * to their destination directories.
   * 
   * @exception IfwkException when something is wrong with the source.
   */
  protected void copyDistribution() throws IfwkException
  {
    long currentSize     = 0;
   
    // Each file is written to installationSource.getDestination() plus its destination, converted
    // to native separators.
    this.copyPanel.setStartOfCopying();

    try
    {
      Iterator i = this.filesToCopyList.iterator();
      while (i.hasNext())
      {
        SourceFile sf = (SourceFile)i.next();

        if ((this.installationSource.sourceIsJarFile()) && (!sf.isExternalFile()))
        {
          JarEntry e = this.installationSource.getSourceJar().getJarEntry(new StringBuffer().append(this.installationSource.getDistributionPrefix()).append("/").append(sf.getPath()).toString());
          Iterator j = sf.getDestinationList().iterator();
          while (j.hasNext())
          {
            currentSize = currentSize + e.getSize();     
            String d = (String)j.next();
            String dir = new String(this.installationSource.getDestination() + File.separator + StringUtils.replace(d, "/", File.separator));
            FileUtils.extractFileToDestination(this.installationSource.getSourceJar(), e, sf.getName(), dir);

            // percentage of the progress, display results
            double p = (((double)currentSize / (double)this.distributionSize) * 100);
            int perc = (int)Math.round(p);
            this.copyPanel.setProgress(perc);
       
            // Lock the process in the case of requested cancel event.
            if (this.copyPanel.cancelButtonPressed())
              lockInstallation();
          }

        }else{
          File f = new File(this.installationSource.getSourceDir() + File.separator + sf.getNativePath());
          Iterator j = sf.getDestinationList().iterator();
          while (j.hasNext())
          {
            currentSize = currentSize + f.length();
            String d = (String)j.next();
            String dir = new String(this.installationSource.getDestination() + File.separator 
                + StringUtils.replace(d, "/", File.separator));
            FileUtils.copyFileToDestination(f, sf.getName(), dir);
     
            // percentage of the progress, display results
            double p = (((double)currentSize / (double)this.distributionSize) * 100);
            int perc = (int)Math.round(p);
            this.copyPanel.setProgress(perc);
       
            // Lock the process in the case of requested cancel event.
            if (this.copyPanel.cancelButtonPressed())
              lockInstallation();
          }
        }
      }
    }
    catch (IOException e)
    {
      // The first IOException stops the copy. The end-of-copying calls below are then skipped.
      this.copyPanel.showErrorMessage(e.getMessage(), "Error");
      throw new IfwkException(e.getMessage());
    }

    this.copyPanel.setNextStep();
    this.copyPanel.setEndOfCopying();
  }

  
  /**
   * Delete files defined in List filesToDeleteList.
   *
   */
  protected void deleteFromDistribution()
  {
    this.copyPanel.setStartOfRemoving();
    
    long currentCount = 0;
    // With an empty list the loop never runs, so there is no division by zero. For example, 3 of 4
    // deleted gives 75.
    long totalCount = this.filesToDeleteList.size();
    Iterator i = this.filesToDeleteList.iterator();
    while (i.hasNext())
    {
      SourceFile sf = (SourceFile)i.next();
      File f = new File(this.installationSource.getDestination() + File.separator + sf.getNativePath());
      // The result of delete() is ignored, so a file that is already missing still counts as done.
      f.delete();
      f = null;

      // percentage of the progress, display results
      currentCount = currentCount + 1;
      double p = (((double)currentCount / (double)totalCount) * 100);
      int perc = (int)Math.round(p);
      this.copyPanel.setProgress(perc);
       
      // Lock the process in the case of requested cancel event.
      if (this.copyPanel.cancelButtonPressed())
        lockInstallation();
    }
    this.copyPanel.setNextStep();
    this.copyPanel.setEndOfRemoving();
  }

  /**
   * Create list of SourceFiles which should be copied to the
   * installation directory. Destination directories are
   * based on paths List.
   * 
   * @param paths List of CopyPath objects with defined destinations.
   * 
   * @return List of SourceFile objects.
   */
  private List createCopyList(List paths)
  {
    // A file matching no copy path is left out. For a DIR path, a file keeps its own parent
    // directory as destination: "libs/sub/a.jar" goes to "libs/sub", and a top-level file goes to
    // "", the destination root. Other types use the copy path's destination.
    ArrayList copyList = new ArrayList();
    //get map with files from the source
    Map sourceFiles = this.installationSource.getMapOfEntries();

    Iterator i = sourceFiles.keySet().iterator();
    while (i.hasNext())
    {
      //path from source
      String srcPath = (String)i.next();
      //create SourceFile
      SourceFile srcFile = new SourceFile(srcPath, (String)sourceFiles.get(srcPath));
      //create destination path
      Iterator j = paths.iterator();
      while (j.hasNext())
      {
        CopyPath p = (CopyPath)j.next();
        // p.getSource() contains the source path of the copy path.

        if (isSourceFileFromPath(srcPath, p.getSource()))
        {
          String destination = p.getDestination();
          //if directory includes a file, set destination
          if (p.getType() == CopyPath.DIR)
          {
            // A file found under a directory copy path keeps
            // its own parent directory as destination.
            if (!this.installationSource.isSourcePathDirectory(srcPath))
            {
              //the file is inside a subdirectory
              if (srcPath.indexOf("/") > 0)
              {
                destination = srcPath.substring(0, srcPath.lastIndexOf("/"));
              }else{
                destination = "";
              }
            }
          }

          // Multiple destinations.
          // If we will copy file hot.jar to two destinations:
          //    /temp/path1 and /temp/path2
          // then same file will be presented twice in the copyList.
          // We have to be sure about nonexisting of the same destination
          if (!srcFile.containsDestination(destination))
            srcFile.addDestination(destination);

          // Do not break the "while" loop.
          // We want to get all possible destinations.
        }
      }
      if (srcFile.getDestinationList().size() > 0)
        copyList.add(srcFile);
    }

    // INFO: Append List of external files.
    if (this.installationSource.getMapOfExternalFiles().size() > 0)
      copyList.addAll(this.installationSource.getMapOfExternalFiles().values());
        
    return copyList;
  }

  /**
   * Create list of SourceFiles which should be deleted from the
   * installation directory. Destination directories are
   * based on paths List.
   * 
   * @param paths List of CopyPath objects with defined destinations.
   * 
   * @return List of SourceFile objects.
   */
  private List createDeleteList(List paths)
  {
    // Matching here uses isSourceFileFromPath, as copying does, so path "libs" does not
    // select "libsother".
    ArrayList deleteList = new ArrayList();
    //get map with files from the source
    Map sourceFiles = this.installationSource.getMapOfEntries();

    Iterator i = sourceFiles.keySet().iterator();
    while (i.hasNext())
    {
      //path from source
      String srcPath = (String)i.next();
      //create SourceFile
      SourceFile srcFile = new SourceFile(srcPath, (String)sourceFiles.get(srcPath));
      //create destination path
      Iterator j = paths.iterator();
      while (j.hasNext())
      {
        CopyPath p = (CopyPath)j.next();
        // p.getSource() contains the source path of the copy path.

        if (isSourceFileFromPath(srcPath, p.getSource()))
        {
          deleteList.add(srcFile);
          // One matching path is enough; the rest of paths
          // need not be checked.
          break;
        }
      }
    }
          
    return deleteList;
  }

  // boolean isSourceFileFromPath(String src, String path)
  // This method is called when we are looking for source files
  // for some paths.
  // E.g.: path = "libs" and we have entries "libs/lib1.jar",
  // "libs" and "libsother". This method has to
  // connect only the first two entries and forget others.
  private boolean isSourceFileFromPath(String src, String path)
  {
    if (!src.startsWith(path))
      return false;

    // The entry either is the path itself or lies
    // inside the directory given by the path.
    if (src.equals(path))
      return true;

    if (src.startsWith(path + "/"))
      return true;

    return false; 
  }

  // INFO: lock installation
  // Read comment in the AntCaller.java.
  // Used when the user click on the cancel button
  private void lockInstallation()
  {
    // Blocks while the cancel request is pending; the thread that ends it notifies Product.lock.
    // An interrupt also lets the process continue.
    synchronized (Product.lock)
    {
      try
      {
        while (this.copyPanel.cancelButtonPressed())
          Product.lock.wait();
      }
      catch (InterruptedException e)
      {
        // Continue when interrupted.
      }
    }
  }
}
