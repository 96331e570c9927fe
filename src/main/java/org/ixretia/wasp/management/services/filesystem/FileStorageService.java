/*
 * Contract for moving file contents: download and upload exchange data between a FileHandle and a
 * MessageAttachment, while copy and move work between two handles.
 */
package org.ixretia.wasp.management.services.filesystem;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.garnetor.wasp.types.MessageAttachment;

public interface FileStorageService {
  public void download(FileHandle handle, MessageAttachment att) throws FileSystemException, FileNotFoundException, IOException;
  public void upload(FileHandle handle, MessageAttachment att) throws FileSystemException, FileNotFoundException, IOException;
  public void copy(FileHandle source, FileHandle target) throws FileSystemException, FileNotFoundException, IOException;
  public void move(FileHandle source, FileHandle target) throws FileSystemException, FileNotFoundException, IOException;
}
