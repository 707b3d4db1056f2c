/*
 * Runs Lua scripts that call IAPSamsung.doPurchase and doRestore, and checks what reaches the Lua
 * handlers savePurchaseInfo and saveRestoreInfo. SamsungIapHelper reports a paid purchase or an
 * inbox item only for items recorded with recordPurchase, so unpaid calls hand nothing to Lua
 * while paid ones do.
 */
package com.norvilix.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norvilix.GameTestBase;
import com.sec.android.iap.lib.helper.SamsungIapHelper;

import java.util.List;

import org.junit.Test;

public class InAppPurchaseSamsungTest extends GameTestBase {
	/**
	 * Lua's print joins its arguments with tabs, which the assertions below match; the restore
	 * handler prints the item count and the first two items.
	 */
	private static final String HANDLERS = "function savePurchaseInfo(isPurchase, itemId, info) print('purchase', isPurchase, itemId, info) end\n"
			+ "function saveRestoreInfo(isPurchase, items) print('restore', isPurchase, items.length, items[1], items[2]) end\n";

	@Test
	public void unpaidThePurchaseAndTheRestoreHandNothingToLua() throws Exception {
		String out = start(HANDLERS + "IAPSamsung.doPurchase('100001', 'item1')\nIAPSamsung.doRestore('100001')");
		assertFalse(out, out.contains("purchase") || out.contains("restore"));
		// Purchase and restore each start a SamsungPaymentActivity, in call order, told apart by
		// the isPurchase extra.
		List<Intent> started = startedActivities();
		assertEquals(SamsungPaymentActivity.class.getName(), started.get(0).getComponent().getClassName());
		assertEquals("item1", started.get(0).getStringExtra("purchaseItemId"));
		assertTrue(started.get(0).getBooleanExtra("isPurchase", false));
		assertFalse(started.get(1).getBooleanExtra("isPurchase", true));
	}

	@Test
	public void aPaidPurchaseReachesSavePurchaseInfo() throws Exception {
		SamsungIapHelper.recordPurchase(app, "100001", "item1");
		String out = start(HANDLERS + "IAPSamsung.doPurchase('100001', 'item1')");
		// The info is JSON whose purchaseId comes from UUID.randomUUID().toString(), which is 36
		// characters: 32 hex digits plus 4 hyphens.
		assertTrue(out, out.matches("(?s).*purchase\ttrue\titem1\t\\{\"purchaseId\":\"[0-9a-f-]{36}\"\\}\n.*"));
	}

	@Test
	public void aRestoreWithPaidItemsReachesSaveRestoreInfo() throws Exception {
		SamsungIapHelper.recordPurchase(app, "100001", "item1");
		SamsungIapHelper.recordPurchase(app, "100001", "item2");
		String out = start(HANDLERS + "IAPSamsung.doRestore('100001')");
		// Recorded items are kept as a set, so their order is not fixed; the assertion checks only
		// that each is present.
		assertTrue(out, out.contains("restore\tfalse\t2\titem") && out.contains("item1") && out.contains("item2"));
	}
}
