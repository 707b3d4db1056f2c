/*
 * Runs one Samsung IAP operation chosen by the launching intent and reports back through its own
 * activity result. onCreate copies groupId, purchaseItemId and isPurchase from the intent.
 * purchaseItem then either starts a payment or queries the item inbox. The matching listener
 * writes the outcome into the original intent and sets RESULT_OK only on success. It finishes the
 * activity on every call, so a failure returns the default cancelled result.
 */
package com.norvilix.samsung;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SamsungPaymentActivity extends Activity {
    private final static int IAP_MODE = 1;

    public static final String KEY_GROUP_ID = "groupId";
    public static final String KEY_PURCHASED_ITEM_ID = "purchaseItemId";
    public static final String KEY_PURCHASED_ID = "purchaseId";
    public static final String KEY_ISPURCHASED = "isPurchase";
    public static final String KEY_RESTORE_ITEM_LIST = "restoreItemList";
    /** SamsungIapHelper instance */
    SamsungIapHelper iapHelper =null;

    String groupId;
    String purchaseItemId;
    boolean isPurchase =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String todayStr = sdf.format(d);

        Intent intent = getIntent();
        groupId = intent.getStringExtra(KEY_GROUP_ID);
        purchaseItemId = intent.getStringExtra(KEY_PURCHASED_ITEM_ID);
        // Defaults to false, so an intent without the flag takes the restore path.
        isPurchase = intent.getBooleanExtra(KEY_ISPURCHASED, false);

        purchaseItem();
    }

    public void purchaseItem(){
        // The helper is obtained for the Corona activity, not for this one.
        iapHelper = SamsungIapHelper.getInstance( CoronaEnvironment.getCoronaActivity(), IAP_MODE);
        if(isPurchase)
            iapHelper.startPayment(groupId, purchaseItemId, true, mOnPaymentListener);
        else{
            Date d = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String todayStr = sdf.format(d);

            // Passes the fixed bounds 1 and 50 and a date span from a fixed start to today, both
            // as yyyyMMdd strings.
            iapHelper.getItemInboxList(groupId, 1, 50, "20140101", todayStr, mOnGetInboxListener);
        }
    }
    OnGetInboxListener mOnGetInboxListener = new OnGetInboxListener() {

        @Override
        public void onGetItemInbox(ErrorVo _errorVO, ArrayList<InboxVo> _inboxList) {
            // Error code 0 means success; a null error object is treated as failure.
            if( _errorVO != null && _errorVO.getErrorCode() == 0 ) {
                JSONObject resultObj = new JSONObject();
                // A null or empty list leaves the result unset, so the caller sees a cancelled
                // result rather than an empty restore.
                if( _inboxList != null && _inboxList.size() > 0 ) {
                    int cnt = _inboxList.size();
                    String[] itemArray = new String[cnt];
                    for( int i = 0; i < cnt; i++ ) {
                        InboxVo vo = _inboxList.get( i );
                        Log.i( "doRestore", "inapp restore itmeid: "+vo.getItemId() );
                        // Only item ids are kept, in inbox order; for example, three entries give
                        // a three-element array.
                        itemArray[i]=vo.getItemId();
                    }
                    // Reusing the launching intent keeps groupId alongside the new extras.
                    Intent intent=getIntent();
                    intent.putExtra( KEY_RESTORE_ITEM_LIST, itemArray );
                    intent.putExtra( KEY_ISPURCHASED, false );
                    setResult(RESULT_OK, intent);
                }

            }
            finish();
        }
    };
    OnPaymentListener mOnPaymentListener = new OnPaymentListener() {

        @Override
        public void onPayment( ErrorVo _errorVo, PurchaseVo _purchaseVo ) {

            Log.i("Purchase", ">>>>!!!");
            if( _errorVo != null && _errorVo.getErrorCode() == 0 ){
                Intent intent=getIntent();
                // Overwrites the requested item id with the one the payment reports.
                intent.putExtra( KEY_PURCHASED_ITEM_ID, _purchaseVo.getItemId() );
                intent.putExtra( KEY_PURCHASED_ID, _purchaseVo.getPurchaseId() );
                intent.putExtra( KEY_ISPURCHASED, true );
                setResult(RESULT_OK, intent);
            }
            // Dumps of the error and purchase objects are logged whether or not the payment
            // succeeded.
            String errorString = "";
            if( _errorVo != null ) {
                errorString = _errorVo.dump() + "\n\n";
            }
            if( _purchaseVo != null ) {
                errorString += _purchaseVo.dump();
            }
            Log.i("Purchase", ">>>>"+errorString);

            finish();
        }


    };
}
