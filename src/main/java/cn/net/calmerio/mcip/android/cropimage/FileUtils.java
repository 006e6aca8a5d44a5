/*
 * Deletes a file or a whole directory tree, removing each child before its parent directory.
 */
package cn.net.calmerio.mcip.android.cropimage;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {
	/**
	 * 删除文件；是目录时连同其中的全部内容一起删除
	 */
	public static void deleteFile(File file) {
		File[] files = file.listFiles();
		// listFiles gives null for a plain file, which ends the recursion.
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		file.delete();
	}
}
