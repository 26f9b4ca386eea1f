package cn.mivevex.doctor.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Folder sizes and cleaning, used for the image cache.
 */
public class FileUtils {

	public interface AfterCleanFile {
		void doSomething();
	}

	public FileUtils() {
	}

	public FileUtils(Context context) {
	}

	/**
	 * Total size of the files under dir, e.g. "12.5MB".
	 */
	public String getFolderSizeStr(File dir) {
		return getFolderSizeStr(getFolderSize(dir));
	}

	/**
	 * size in bytes as "#0.0" with B, KB, MB or GB, e.g. 0 gives "0.0B".
	 */
	public String getFolderSizeStr(long size) {
		DecimalFormat df = new DecimalFormat("#0.0");
		if (size < 1024) {
			return df.format(size) + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	private long getFolderSize(File file) {
		long size = 0;
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		for (File f : files) {
			size += f.isDirectory() ? getFolderSize(f) : f.length();
		}
		return size;
	}

	/**
	 * Deletes everything under path, and path itself when deleteThisPath, then calls back
	 * afterCleanFile (on the calling thread).
	 */
	public void deleteFolderFile(String path, boolean deleteThisPath, AfterCleanFile afterCleanFile) throws IOException {
		deleteFile(new File(path), deleteThisPath);
		if (afterCleanFile != null) {
			afterCleanFile.doSomething();
		}
	}

	private void deleteFile(File file, boolean deleteThis) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f, true);
			}
		}
		if (deleteThis) {
			file.delete();
		}
	}
}
