/*
 * Stand-in for Samsung's in-app purchase library (a billing service, not to be had here). It
 * answers unpaid: a payment fails with a non-zero error code and no purchase, and the inbox is
 * empty. Only a test's own call to recordPurchase marks an item of a group paid.
 */
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SamsungIapHelper {
	public static final int IAP_ERROR_PAYMENT_FAILED = -1001;
	private static final String PURCHASES = "iap_stand_in_purchases";

	private final Context mContext;

	private SamsungIapHelper(Context context) {
		mContext = context;
	}

	public static SamsungIapHelper getInstance(Context context, int mode) {
		return new SamsungIapHelper(context);
	}

	/** For a test only: the user has paid for this item of the group. */
	public static void recordPurchase(Context context, String groupId, String itemId) {
		Set<String> items = new HashSet<String>(purchases(context, groupId));
		items.add(itemId);
		context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE).edit().putStringSet(groupId, items).commit();
	}

	private static Set<String> purchases(Context context, String groupId) {
		SharedPreferences preferences = context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE);
		return preferences.getStringSet(groupId, new HashSet<String>());
	}

	public void startPayment(String groupId, String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
		if (purchases(mContext, groupId).contains(itemId)) {
			listener.onPayment(new ErrorVo(0, ""), new PurchaseVo(itemId, UUID.randomUUID().toString()));
		} else {
			listener.onPayment(new ErrorVo(IAP_ERROR_PAYMENT_FAILED, "Payment is not completed"), null);
		}
	}

	public void getItemInboxList(String groupId, int startNum, int endNum, String startDate, String endDate,
			OnGetInboxListener listener) {
		ArrayList<InboxVo> inbox = new ArrayList<InboxVo>();
		for (String itemId : purchases(mContext, groupId)) {
			inbox.add(new InboxVo(itemId));
		}
		listener.onGetItemInbox(new ErrorVo(0, ""), inbox);
	}
}
