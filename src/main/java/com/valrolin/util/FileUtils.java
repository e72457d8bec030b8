/*
 * Static file helpers: read or write a whole text file, create a file along with its parent
 * folders, delete files by filter or a whole tree, build a numbered copy name, unzip archives
 * including nested ones, sanitize names and copy files through channels. writeFile, createFile,
 * unzip and copyFile rethrow any failure unchanged through sneakyThrow, so callers get the
 * original checked exception without declaring it. readFile and deleteFiles instead absorb errors
 * and return null or the count so far. ExtensionFilter is a FileFilter meant for deleteFiles.
 */
package com.valrolin.util;

import android.annotation.SuppressLint;
import android.text.Html;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {
	/**
	 * Reads file
	 */
	public static String readFile(String filePath) {
		String s = "";
		FileReader reader = null;
		try {
			reader = new FileReader(new File(filePath));
			char[] buffer = new char[256];
			int length;
			// Reads in 256-char chunks and appends each one; any read error ends up returning
			// null.
			while ((length = reader.read(buffer)) != -1) {
				s += String.copyValueOf(buffer, 0, length);
			}
			return s;
		} catch (Exception ex) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception ex0) {
					s = null;
				}
			}
		}
		return null;
	}

	/**
	 * Writes file
	 */
	public static void writeFile(String filePath, String s) {
		FileWriter writer = null;
		try {
			// createFile makes any missing parent folders, and FileWriter then replaces whatever
			// the file held.
			writer = new FileWriter(createFile(filePath));
			writer.write(s);
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ex1) {
					throw sneakyThrow(ex1);
				}
			}
		}
	}

	/**
	 * Creates file, creates in the appropriate folder recursively
	 */
	public static File createFile(String filePath) {
		File file = new File(filePath);
		// An existing writable file is returned as it is; a read-only one is deleted and created
		// again.
		if (file.exists() && file.isFile()) {
			if (!file.canWrite()) {
				file.delete();
			} else {
				return file;
			}
		}
		file.getParentFile().mkdirs();
		try {
			file.createNewFile();
		} catch (Exception ex) {
			throw sneakyThrow(ex);
		}
		return file;
	}

	/**
	 * Deletes files with extension filter
	 */
	public static int deleteFiles(String path, FileFilter filter) {
		return FileUtils.deleteFiles(new File(path), filter);
	}

	/**
	 * Deletes files with extension filter
	 */
	public static int deleteFiles(File dir, FileFilter filter) {
		int count = 0;
		try {
			File[] files = dir.listFiles(filter);
			// A missing or unlistable folder makes listFiles return null, which the catch turns
			// into a count of 0.
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
				count++;
			}
		} catch (Exception ex) {
		}
		return count;
	}

	/**
	 * Deletes files/folder recursively
	 * 
	 * @param fileOrDirectory
	 */
	public static void deleteRecursively(File fileOrDirectory) {
		// Children are removed first because File.delete cannot remove a folder that still has
		// entries; for a plain file listFiles is null, so only the file itself is deleted.
		File[] files = fileOrDirectory.listFiles();
		if (files != null) {
			for (File child : files) {
				if (child.isDirectory()) {
					deleteRecursively(child);
				} else {
					child.delete();
				}
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Gets a new name for a file, adds the (1) before file extension
	 */
	public static String numberedCopyName(String filePath) {
		int index = filePath.lastIndexOf('.');
		// "/d/video.mp4" becomes "/d/video(1).mp4"; the path must contain a dot, or substring
		// throws.
		return String.format("%s(1)%s", filePath.substring(0, index), filePath.substring(index));
	}

	/**
	 * Unzip file, may throw ZipException when file is not a real zip file
	 */
	public static void unzip(File zipFile) {
		ZipFile zip = null;
		try {
			String zipFilePath = zipFile.getAbsolutePath();
			BufferedOutputStream dest = null;
			zip = new ZipFile(zipFile);
			// The archive's path minus its last four characters names the output folder, so
			// "/d/pack.zip" extracts into "/d/pack".
			String newPath = zipFilePath.substring(0, zipFilePath.length() - 4);
			new File(newPath).mkdir();

			Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
			while (zipFileEntries.hasMoreElements()) {
				ZipEntry entry = zipFileEntries.nextElement();
				String currentEntry = entry.getName();
				File destFile = new File(newPath, currentEntry);
				// Skip entries that would land outside the target folder
				if (!destFile.getCanonicalPath().startsWith(new File(newPath).getCanonicalPath() + File.separator)) {
					continue;
				}
				destFile.getParentFile().mkdirs();
				if (!entry.isDirectory()) {
					BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry));
					int currentByte;
					byte data[] = new byte[2048];
					FileOutputStream output = new FileOutputStream(destFile);
					dest = new BufferedOutputStream(output, 2048);
					while ((currentByte = is.read(data, 0, 2048)) != -1) {
						dest.write(data, 0, currentByte);
					}
					dest.flush();
					dest.close();
					is.close();
				}
				// A nested ".zip" entry is extracted right after it is written, into its own
				// folder next to it.
				if (currentEntry.endsWith(".zip")) {
					unzipPath(destFile.getAbsolutePath());
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (Exception ex1) {
				}
			}
		}
	}

	/**
	 * Unzip a path
	 */
	public static void unzipPath(String zipFilePath) {
		FileUtils.unzip(new File(zipFilePath));
	}

	/**
	 * Sanitizes a file name removing forbidden characters
	 */
	public static String sanitizeFileName(String name) {
		if (name == null || name.length() == 0) {
			return name;
		}
		char ch = name.charAt(0);
		// A name starting with a quote loses that first character, and the rest is decoded from
		// HTML, so entities such as &amp; become plain characters.
		if (ch == '"') {
			// Since it is a quoted string, we remove it as well
			name = Html.fromHtml(name.substring(1)).toString();
		}

		String updatedName = name.replace('"', '\'')
				.replace(':', '-')
				.replace('/', '-')
				.replace('\\', '-')
				.replace('?', '_')
				.replace('*', '_')
				.replace('<', '(')
				.replace('>', ')')
				.replace('|', '_')
				.replace('#', '@')
				.replace('%', '_');
		// The cleaned name is cut to at most 80 characters, so "a:b?c" becomes "a-b_c" and longer
		// names are shortened.
		if (updatedName.length() > 80) {
			updatedName = updatedName.substring(0, 80);
		}

		return updatedName;
	}

	/**
	 * Copies a file
	 */
	public static final void copyFile(File sourceFile, File destFile) {
		try {
			FileInputStream fis = new FileInputStream(sourceFile);
			FileOutputStream fos = new FileOutputStream(destFile);
			FileChannel source = fis.getChannel();
			FileChannel destination = fos.getChannel();
			// Copies the whole source and overwrites destFile. One transferTo may move fewer bytes
			// than asked (at most about 2 GB), so each goes on where the last one stopped.
			for (long done = 0; done < source.size(); ) {
				done += source.transferTo(done, source.size() - done, destination);
			}
			destination.close();
			source.close();
			fos.close();
			fis.close();
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Rethrows the exception as it is, without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, and T is inferred as RuntimeException at each
		// call, so checked exceptions pass the compiler; the RuntimeException return type lets
		// callers write "throw sneakyThrow(ex)" so the compiler sees that branch end.
		throw (T) thrown;
	}

	@SuppressLint("DefaultLocale")
	public static class ExtensionFilter implements FileFilter {
		private String[] extensions;

		public ExtensionFilter(String[] extensions) {
			this.extensions = extensions;
		}

		@Override
		public boolean accept(File pathname) {
			boolean accept = false;
			for (String ext : this.extensions) {
				// Compares against the lowercased file name, so extensions must be given in
				// lowercase: ".mp4" matches "A.MP4".
				if (pathname.getName().toLowerCase().endsWith(ext)) {
					accept = true;
					break;
				}
			}
			return accept;
		}
	}
}
