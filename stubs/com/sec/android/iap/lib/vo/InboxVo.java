/*
 * Stand-in for Samsung's in-app purchase library (a billing service, not to be had here): an item
 * in the user's purchase inbox.
 */
package com.sec.android.iap.lib.vo;

public class InboxVo {
	private final String itemId;

	public InboxVo(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}
}
