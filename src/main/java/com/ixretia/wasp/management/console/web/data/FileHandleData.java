/*
 * Wraps a FileHandle so file listings can be sorted: directories come before files, and within
 * each group the "." entry comes first, then "..", then the rest by name, ignoring case.
 */
package com.ixretia.wasp.management.console.web.data;

import org.ixretia.wasp.management.services.filesystem.FileHandle;

public class FileHandleData implements Comparable {

	public FileHandle fileHandle;

	public FileHandleData(FileHandle fileHandle) {
		this.fileHandle = fileHandle;
	}

	public int compareTo(Object object) {
		// A null or non-FileHandleData argument sorts after this one.
		if (object == null || !(object instanceof FileHandleData))
			return -1;
		FileHandle toCompare = ((FileHandleData)object).fileHandle;
		if (fileHandle.equals(toCompare))
			return 0;
		else if (fileHandle.isDirectory() == toCompare.isDirectory()) {
			// "." and ".." are only promoted against entries of the same kind, so ".." still sorts
			// before a plain directory such as "Bin", and "Bin" before "docs".
			if (".".equals(fileHandle.getName()))
				return -1;
			if (".".equals(toCompare.getName()))
	            return 1;
			if ("..".equals(fileHandle.getName()))
				return -1;
			if ("..".equals(toCompare.getName()))
				return 1;
			return fileHandle.getName().compareToIgnoreCase(
				toCompare.getName());
		} else if (fileHandle.isDirectory()) {
			return -1;
		} else if (toCompare.isDirectory()) {
			return 1;
		} else {
			return fileHandle.getName().compareToIgnoreCase(
				toCompare.getName());
		}
	}

}
