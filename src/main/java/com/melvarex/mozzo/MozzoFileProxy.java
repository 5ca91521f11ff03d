package com.melvarex.mozzo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Files and folders of the contents. They live under the base folder: overloadedDir when a kiosk
 * sets it, else MozzoConsts.MOZZO_DIR. Names may hold sub folders ("<id>/published.json"); the
 * folders are made as needed, so a returned file can be written at once.
 */
public class MozzoFileProxy {

	public static String overloadedDir = null;

	public static File getDir() {
		return getDirWithDir(overloadedDir != null ? overloadedDir : MozzoConsts.MOZZO_DIR, "");
	}

	public static File getDir(String sub) {
		return getDirWithDir(getDir().getPath(), sub);
	}

	public static File getDirWithDir(String dir, String sub) {
		File file = new File(dir, sub);
		file.mkdirs();
		return file;
	}

	public static File getFile(String name) {
		return getFileWithDir(getDir().getPath(), name);
	}

	public static File getFile(String name, String subDir) {
		return getFileWithDir(getDir(subDir).getPath(), name);
	}

	/**
	 * The file, once the storage is seen to hold expectedLength more bytes (a negative length, as
	 * an unknown content length, is not checked).
	 */
	public static File getFile(String name, long expectedLength) throws MozzoNotEnoughSpaceException {
		File file = getFile(name);
		long free = file.getParentFile().getUsableSpace();
		if (expectedLength > free) {
			throw new MozzoNotEnoughSpaceException(expectedLength + " bytes needed for " + name + ", " + free + " free");
		}
		return file;
	}

	public static File getFileWithDir(String dir, String name) {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		return file;
	}

	/** Moves what the old folder holds into the new one, and drops the old folder. */
	public static void moveDirContents(String oldDir, String newDir) throws IOException {
		File from = new File(oldDir);
		File[] files = from.listFiles();
		if (files == null || from.getCanonicalPath().equals(new File(newDir).getCanonicalPath()))
			return;
		File to = getDirWithDir(newDir, "");
		for (File file : files) {
			if (!file.renameTo(new File(to, file.getName())))
				throw new IOException("Cannot move " + file + " to " + to);
		}
		from.delete();
	}

	public static void unzipInDir(File dir, ZipFile zip) throws IOException {
		Enumeration<? extends ZipEntry> entries = zip.entries();
		byte[] buffer = new byte[4096];
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			File file = new File(dir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
				continue;
			}
			file.getParentFile().mkdirs();
			InputStream in = zip.getInputStream(entry);
			FileOutputStream out = new FileOutputStream(file);
			int len;
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
		}
	}

	/** Unzips each nested "X.zip" under dir into "X/", and so on inside what that gives. */
	public static void unzipRecursive(File dir) throws IOException {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				unzipRecursive(file);
			} else if (name.toLowerCase().endsWith(".zip")) {
				File target = getDirWithDir(dir.getPath(), name.substring(0, name.length() - 4));
				ZipFile zip = new ZipFile(file);
				unzipInDir(target, zip);
				zip.close();
				unzipRecursive(target);
			}
		}
	}
}
