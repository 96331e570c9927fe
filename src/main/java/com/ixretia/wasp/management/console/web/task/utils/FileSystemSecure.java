/*
 * Marker interface that only extends FileSystem and adds no members.
 */
package com.ixretia.wasp.management.console.web.task.utils;

import org.ixretia.wasp.management.services.filesystem.FileSystem;

public interface FileSystemSecure extends FileSystem {
}
