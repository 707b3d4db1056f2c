/*
 * Exposes unzip to Lua: invoke reads the two path arguments and runs the private unzip. An
 * IOException is logged and reported as false instead of being raised in Lua.
 */
package com.norvilix.corona.util;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * unzip(zipPath, targetDir) extracts every entry of the zip under targetDir, making its folders.
 * Pushes true, or false when the zip can't be read.
 */
public class UnzipFunction implements NamedJavaFunction {
	@Override
	public int invoke(LuaState lua) {
		String zipPath = lua.checkString(1);
		String targetDir = lua.checkString(2);
		Log.info("unzip", zipPath + " => " + targetDir);
		try {
			unzip(new File(zipPath), new File(targetDir));
			lua.pushBoolean(true);
		} catch (IOException e) {
			Log.error("unzip", "unzip failed", e);
			lua.pushBoolean(false);
		}
		return 1;
	}

	private static void unzip(File zip, File targetDir) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry = in.getNextEntry();
			// ZipInputStream gives no entry for a file that is not a zip or holds no entries, so
			// this makes that case fail instead of quietly succeeding.
			if (entry == null) {
				throw new IOException("not a zip file: " + zip);
			}
			byte[] buffer = new byte[32 * 1024];
			for (; entry != null; entry = in.getNextEntry()) {
				File file = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// A file entry can come before any entry for its folder, so its parent folders are
				// made before writing.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int count;
					// read returns -1 at the end of the current entry, so this loop copies only
					// this entry.
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}

	@Override
	public String getName() {
		return "unzip"; // api명
	}
}
