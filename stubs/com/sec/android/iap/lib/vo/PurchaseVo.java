/*
 * Stand-in for Samsung's in-app purchase library (a billing service, not to be had here): a
 * completed purchase.
 */
package com.sec.android.iap.lib.vo;

public class PurchaseVo {
	private final String itemId;
	private final String purchaseId;

	public PurchaseVo(String itemId, String purchaseId) {
		this.itemId = itemId;
		this.purchaseId = purchaseId;
	}

	public String getItemId() {
		return itemId;
	}

	public String getPurchaseId() {
		return purchaseId;
	}

	public String dump() {
		return "ItemId : " + itemId + "\nPurchaseId : " + purchaseId;
	}
}
