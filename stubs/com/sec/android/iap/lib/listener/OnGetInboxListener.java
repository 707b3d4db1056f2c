/*
 * Stand-in for Samsung's in-app purchase library (a billing service, not to be had here).
 */
package com.sec.android.iap.lib.listener;

import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;

import java.util.ArrayList;

public interface OnGetInboxListener {
	void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxList);
}
