package com.norvilix.tomokidsJunglesurvival;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
