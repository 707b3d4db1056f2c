/*
 * Compile-time constants reporting no expansion file, with a size of zero.
 */
package com.norvilix.corona.viewer;

public class ExpansionFileInfo {
	
	public final static boolean hasFile = false;
	
	public final static long fileSize = 0;
}
