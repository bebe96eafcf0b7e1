/*
 * Writes a bitmap as PNG to dir/name.png, creating any missing directories first, and overwrites
 * an existing file. Returns the absolute path, or null on an IO failure. The try-with-resources
 * block always closes the stream.
 */
package com.lorrolia.sushenBike.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {
	/** 把图片存为 dir/name.png，返回路径；失败时为null */
	public static String savePhoto(Bitmap photo, String dir, String name) {
		File file = new File(dir, name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		}
	}
}
