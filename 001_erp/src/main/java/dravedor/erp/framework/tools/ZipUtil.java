/*
 * Writes files and whole directory trees into one zip archive, and extracts an archive into a
 * directory. zipFiles opens the stream once and hands it to the recursive zipFile, which adds a
 * folder entry before its children. Unzipping walks the entries in archive order.
 */
package dravedor.erp.framework.tools;

import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * zip压缩、解压工具
 */
public class ZipUtil {

	/**
	 * 将文件及目录（含其下所有内容）压缩到zipFile中，条目名为basePath加上相对名称
	 */
	public static void zipFiles(File zipFile, String basePath, File[] files) throws IOException {
		// FileOutputStream fails when the parent directory is missing. The absolute form gives a
		// parent even for a bare name like "a.zip".
		zipFile.getAbsoluteFile().getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			for (File file : files) {
				zipFile(out, basePath, file);
			}
		}
	}

	private static void zipFile(ZipOutputStream out, String basePath, File file) throws IOException {
		// With basePath "root/", a directory "docs" holding "x.txt" yields the entries
		// "root/docs/" and "root/docs/x.txt".
		String entryName = basePath + file.getName();
		if (file.isDirectory()) {
			// The trailing slash is what makes ZipEntry.isDirectory true when the archive is read
			// back, so empty folders survive.
			out.putNextEntry(new ZipEntry(entryName + "/"));
			out.closeEntry();
			// listFiles returns null when the directory can't be read, and then only the folder
			// entry is written.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					zipFile(out, entryName + "/", child);
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(entryName));
			FileUtils.copyFile(file, out);
			out.closeEntry();
		}
	}

	/**
	 * 将zip文件解压到目标目录下
	 */
	public static void unZipFiles(String zipFilePath, String targetDirPath) throws IOException {
		try (ZipFile zipFile = new ZipFile(zipFilePath)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are resolved relative to the target directory, keeping the archive's
				// folder layout.
				File target = new File(targetDirPath, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					// commons-io creates any missing parent directories and closes the entry
					// stream after copying. This matters because directory entries may be absent
					// or may come after their files.
					FileUtils.copyInputStreamToFile(zipFile.getInputStream(entry), target);
				}
			}
		}
	}
}
