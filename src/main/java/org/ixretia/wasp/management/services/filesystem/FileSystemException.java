/*
 * Exception raised by the file-system contracts, with constructors for no detail, a message, a
 * cause, or both, each handed to WrappedException.
 */
package org.ixretia.wasp.management.services.filesystem;

import org.garnetor.util.WrappedException;

public class FileSystemException extends WrappedException {
  public FileSystemException() {
    super();
  }

  public FileSystemException(Throwable th) {
    super(th);
  }

  public FileSystemException(String msg) {
    super(msg);
  }

  public FileSystemException(String msg, Throwable th) {
    super(msg, th);
  }
}
