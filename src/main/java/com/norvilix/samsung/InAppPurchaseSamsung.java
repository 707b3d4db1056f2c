/*
 * Bridges Lua to the Samsung payment flow: onLoaded registers a Lua library named IAPSamsung
 * holding doPurchase and doRestore. Each function reads its string arguments, then posts work to
 * the Corona activity's handler. That work registers a one-shot result handler and launches
 * SamsungPaymentActivity with the request code the registration returned. When that activity
 * returns RESULT_OK, MyHandler unregisters itself and calls the Lua global savePurchaseInfo or
 * saveRestoreInfo, chosen by the isPurchase extra. Any other result code ends the flow with no Lua
 * callback.
 */
package com.norvilix.samsung;

import android.content.Intent;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import org.json.JSONObject;

/**
 * 
 * Purchase function send to Samsung 
 */
public class InAppPurchaseSamsung implements CoronaRuntimeListener {
  /**
   * Lua state from the latest doPurchase or doRestore call; doPurchase hands it to its MyHandler.
   */
  LuaState mLuaState = null;
  @Override
  public void onLoaded(CoronaRuntime runtime) {

    LuaState luaState = runtime.getLuaState();
    NamedJavaFunction[] luaFunctions = {new doPurchase(), new doRestore()};
    luaState.register( "IAPSamsung", luaFunctions );

    // JNLua's register leaves the library table on the stack; popping it returns the stack to its
    // prior depth.
    luaState.pop(1);
  }

  @Override
  public void onExiting(CoronaRuntime arg0) {
  }

  @Override
  public void onResumed(CoronaRuntime arg0) {
  }

  @Override
  public void onStarted(CoronaRuntime arg0) {
  }

  @Override
  public void onSuspended(CoronaRuntime arg0) {
  }

  private class doPurchase implements NamedJavaFunction {
      @Override
      public String getName() {
          return "doPurchase";
      }

      @Override
      public int invoke(final LuaState luaState) {
        mLuaState = luaState;
        // checkString raises a Lua error if argument 1 or 2 is not a string, so nothing is
        // launched for bad input.
        final String mGroupId = luaState.checkString(1);
        final String mPurchaseItemId = luaState.checkString(2);
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        // The launch runs later on the activity's handler, and invoke returns 0 results at once,
        // so the outcome reaches Lua only through the global callbacks.
        activity.getHandler().post(new Runnable() {
          public void run() {
              final Intent intent = new Intent(CoronaEnvironment.getApplicationContext(), SamsungPaymentActivity.class);
              MyHandler h = new MyHandler();
              h.mLuaState = mLuaState;
              // The request code ties this launch to h; h removes itself on its first result, so
              // each call needs a fresh handler.
              int requestCode = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(h);
              intent.putExtra("groupId", mGroupId);
              intent.putExtra("purchaseItemId", mPurchaseItemId );
              intent.putExtra("isPurchase", true);
              CoronaEnvironment.getCoronaActivity().startActivityForResult( intent, requestCode);   
          }});
          return 0;
      }
  }
  private class doRestore implements NamedJavaFunction {
      @Override
      public String getName() {
          return "doRestore";
      }

      @Override
      public int invoke(final LuaState luaState) {
        mLuaState = luaState;
        final String mGroupId = luaState.checkString(1);

        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        activity.getHandler().post(new Runnable() {
          public void run() {
              final Intent intent = new Intent(CoronaEnvironment.getApplicationContext(), SamsungPaymentActivity.class);
              MyHandler h = new MyHandler();
              h.mLuaState = luaState;
              int requestCode = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(h);
              intent.putExtra("groupId", mGroupId );
              intent.putExtra("isPurchase", false);
              CoronaEnvironment.getCoronaActivity().startActivityForResult( intent, requestCode);   
          }});
          return 0;
      }
  }
  private static class MyHandler
  implements CoronaActivity.OnActivityResultHandler{
      public LuaState mLuaState = null;
      public void onHandleActivityResult(
              CoronaActivity activity, int requestCode, int resultCode, Intent data) {
          activity.unregisterActivityResultHandler(this);
          if(resultCode == activity.RESULT_OK){
              // The extra defaults to true, so a result lacking it is handled as a purchase.
              if( data.getBooleanExtra( "isPurchase", true ) ){
                  String purchaseId = data.getStringExtra( "purchaseId" );
                  JSONObject resultObj = null;
                  try{
                      resultObj = new JSONObject();
                      resultObj.put( "purchaseId", purchaseId);
                  }catch(Exception e){
                      e.printStackTrace();
                  }


                  mLuaState.getGlobal("savePurchaseInfo");
                  mLuaState.pushBoolean(data.getBooleanExtra("isPurchase", true));
                  mLuaState.pushString(data.getStringExtra("purchaseItemId"));
                  // Lua receives savePurchaseInfo(true, itemId, json), where json is an object
                  // with the single key purchaseId.
                  mLuaState.pushString(resultObj.toString());
                  mLuaState.call(3, 0);
              }
              else{
                  String[] restoreInAppList = data.getStringArrayExtra( "restoreItemList" );

                  mLuaState.getGlobal("saveRestoreInfo");
                  mLuaState.pushBoolean(false);
                  // The restore list is pushed as a Java String array object, so Lua gets a Java
                  // object rather than a Lua table.
                  mLuaState.pushJavaObject(restoreInAppList);
                  mLuaState.call(2, 0);
              }
          }
      }
  }
}
