/*
 * Shared constants: a NONE sentinel, compile-time feature switches and string keys, each prefixed
 * with the package name to avoid clashing with other keys.
 */
package com.norvilix.angelplayer;

public class Constants {
	/**
	 * Used as -1, a value no valid index or count takes.
	 */
	static final public int NONE = -1;
	
	/**
	 * These are compile-time constants inlined into readers, so changing one needs every class
	 * that reads it recompiled.
	 */
	static final public boolean SUPPORT_HIDE_NAVIGATIONBAR = false; //Immersive Mode 설정
	static final public boolean SUPPORT_PORTRAIT_LANDSCAPE = false;
	static final public boolean SUPPORT_CONTENTLIST_PLAYED = true;
	
	//key
	static final public String INTENTKEY_ANGELPLAYER_PLAYEDLIST = "com.norvilix.angelplayer.constant.INTENTKEY_ANGELPLAYER_PLAYEDLIST";	 
		
	static final public String KEY_PLAYEDLIST = "com.norvilix.angelplayer.constant.KEY_PLAYEDLIST";
	static final public String KEY_PLAYTIME = "com.norvilix.angelplayer.constant.playtime";
	static final public String KEY_PROGRESSIVE_INIT_BUFFER = "com.norvilix.angelplayer.constant.KEY_PROGRESSIVE_INIT_BUFFER";
	static final public String KEY_PROGRESSIVE_PREVIEW_TIME = "com.norvilix.angelplayer.constant.KEY_PROGRESSIVE_PREVIEW_TIME";
	static final public String KEY_PROGRESSIVEDOWNLOAD_COMPLETE = "com.norvilix.angelplayer.constant.KEY_PROGRESSIVEDOWNLOAD_COMPLETE";	 

}
