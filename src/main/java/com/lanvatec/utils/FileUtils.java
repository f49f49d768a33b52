package com.lanvatec.utils;

import java.io.File;

public class FileUtils {

	// deletes every .apk file left in the given folder
	public static void deleteAllApk(String dir) {
		File[] files = new File(dir).listFiles();
		// listFiles gives null when the folder is missing or can't be read.
		if (files == null)
			return;
		for (File f : files) {
			// The match ignores case, so "A.APK" is deleted too.
			if (f.isFile() && f.getName().toLowerCase().endsWith(".apk"))
				f.delete();
		}
	}
}
