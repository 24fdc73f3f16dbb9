/*
 * Stand-in for the vendor runtime's file name filter: accepts files whose whole name matches a
 * regular expression (any name when none is set). Directories are accepted only when
 * directoryInclude is set (the default) and their name matches too.
 */
package com.velvora.are.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class FileFilterByName implements FileFilter {

	private boolean directoryInclude = true;
	private Pattern namePattern;

	public FileFilterByName() {
	}

	public void setDirectoryInclude(boolean directoryInclude) {
		this.directoryInclude = directoryInclude;
	}

	public void setNamePattern(String regex) {
		this.namePattern = regex == null ? null : Pattern.compile(regex);
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory() && !directoryInclude) {
			return false;
		}
		return namePattern == null || namePattern.matcher(file.getName()).matches();
	}
}
