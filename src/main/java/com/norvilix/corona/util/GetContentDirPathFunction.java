package com.norvilix.corona.util;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;

import java.io.File;

public class GetContentDirPathFunction implements NamedJavaFunction {
	@Override
	public int invoke(LuaState lua) {
		Log.info("GetContentDirPath","filesDir>>>>>");
		// Both paths end in ".norvilix", the same subfolder HttpDownloaderImpl adds to its root.
		// Without external storage both are internal, as the download manager's root then is.
		File externalCache = CoronaEnvironment.getCoronaActivity().getExternalCacheDir();
		String filesDir = (externalCache != null ? CoronaEnvironment.getCoronaActivity().getExternalFilesDir(null) : CoronaEnvironment.getCoronaActivity().getFilesDir()).getPath() + File.separator + ".norvilix";
		String cacheDir = (externalCache != null ? externalCache : CoronaEnvironment.getCoronaActivity().getCacheDir()).getPath() +  File.separator + ".norvilix";
		
		Log.info("GetContentDirPath","filesDir : " + filesDir);
		Log.info("GetContentDirPath","cacheDir : " + cacheDir);
		
		String[] path = new String[]{filesDir,cacheDir};
		// Pushed as one Java String array: the files dir first, the cache dir second.
		lua.pushJavaObject(path);
		return 1;

	}
	@Override
	public String getName() {
		return "contentDirPath"; // api명
	}
}
