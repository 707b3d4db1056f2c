/*
 * Bridges Lua to a native player screen and keeps the screen awake while the runtime runs.
 * onLoaded registers play under Viewer. play reads six arguments, then on the activity's handler
 * it stops downloads, registers a one-shot MyHandler and starts Player4UxActivity for a result.
 * When the player finishes, MyHandler unregisters itself and, through a dispatcher built on the
 * runtime's thread, calls the Lua global endedPlayContent with the saved arguments and the
 * player's result string. The lifecycle callbacks add the keep-screen-on flag on start and resume
 * and clear it on suspend and exit, each on the UI thread.
 */
package com.norvilix.corona.viewer;

import android.content.Intent;
import android.view.WindowManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.common.Log;
import com.norvilix.corona.download.CoronaDownloadManager;

public class Viewer implements CoronaRuntimeListener {
	
	/**
	 * Key of the string extra that MyHandler reads from the player's result intent.
	 */
	public static final String EXTRA_RESULT = "result";
	public static final int RESULT_CODE_JSON = 1003;
	public static final int RESULT_CODE_TEXT = 1001;
	public static final int RESULT_CODE_XML = 1002;

	private static final String TAG = "Viewer";

	/**
	 * Read and cleared only by onResumed here, which logs which branch ran, so a true value is
	 * reported once and then reset.
	 */
	public static boolean isFromPlayer = false;
	private int NetNTVCALL_REQUEST = 3000;

	@Override
	public void onLoaded(CoronaRuntime runtime) {
		LuaState L = runtime.getLuaState();

		NamedJavaFunction[] fileFunctions = new NamedJavaFunction[] {
				new PlayFunction(),
		};
		L.register("Viewer", fileFunctions);

		L.pop(1);
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
		// runOnUiThread makes the window flag change on the UI thread; adding a flag that is
		// already set has no further effect.
		CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
			public void run() {
				CoronaEnvironment.getCoronaActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
			public void run() {
				CoronaEnvironment.getCoronaActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {

		CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
			public void run() {
				CoronaEnvironment.getCoronaActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		if (isFromPlayer){

			isFromPlayer = false;
			Log.info(TAG,"From Java -------------------------------------------------===========");
		} 
		else 
		{
			Log.info(TAG,"From Java False -------------------------------------------------===========");
		}
	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
			public void run() {
				CoronaEnvironment.getCoronaActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * One-shot result handler for the player activity. It forwards the result to the Lua global
	 * endedPlayContent, on the runtime's thread through mDispatcher.
	 */
	private static class MyHandler implements CoronaActivity.OnActivityResultHandler {

		/**
		 * play sets all six fields before registering the handler; the last four go back unchanged
		 * to endedPlayContent.
		 */
		public LuaState mLuaState = null;
		public CoronaRuntimeTaskDispatcher mDispatcher = null;
		public int mSingletId = -1;
		public String mSingleEventType = null;
		public boolean mIsParticipatedSingleEvent = false;
		public boolean mIsArraySingleId = false;

		public MyHandler() {
		}

		@Override
		public void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data) {
			// Unregistering first makes the handler fire only once and frees its request code.
			activity.unregisterActivityResultHandler(this);
			Log.error("onHandleActivityResult", "--- onHandleActivityResult");
			// If data is null, getStringExtra throws, the exception is printed and response keeps
			// its initial value.
			String response = "";
			try {
				response = data.getStringExtra(EXTRA_RESULT);
			} catch (Exception e) {
				e.printStackTrace();
			}


			Log.error("onActivityResult", "requestCode :" + requestCode);
			Log.error("onActivityResult", "resultCode :" + resultCode);
			Log.error("onActivityResult", "data(intent):" + response);

			final String result = response;
			// The Lua state is used on the runtime's thread, so the call is queued through the
			// dispatcher rather than made here.
			mDispatcher.send(new CoronaRuntimeTask() {
				public void executeUsing(CoronaRuntime runtime) {
					mLuaState.getGlobal("endedPlayContent");
					mLuaState.pushInteger(mSingletId);
					mLuaState.pushString(mSingleEventType);
					mLuaState.pushBoolean(mIsParticipatedSingleEvent);
					mLuaState.pushBoolean(mIsArraySingleId);
					mLuaState.pushString(result);
					// The global and five arguments are on the stack, so call(5, 0) runs
					// endedPlayContent(singleId, eventType, participated, isArray, result) and
					// discards any return values.
					mLuaState.call(5, 0);
				}
			});
		}
	}	

	private class PlayFunction implements NamedJavaFunction {

		public PlayFunction() {
		}


		@Override
		public int invoke(final LuaState L) {

			// The six arguments, in order, are the content path, single id, event type,
			// participated flag, embed flag and array flag; a wrong type raises a Lua error before
			// anything starts.
			final String path = L.checkString(1);
			final int singleId = L.checkInteger(2);
			final String singleEventType = L.checkString(3);
			final boolean isParticipatedSingleEvent = L.checkBoolean(4);
			final boolean isEmbed = L.checkBoolean(5);
			final boolean isArray = L.checkBoolean(6);
			
			Log.info(TAG, "no Error Checking start Content");
			// made here, on the runtime's thread, to hand the player's result back to it
			final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(L);

			// Posting to the activity's handler moves the download stop and the activity launch
			// onto the UI thread, and play returns before they run.
			CoronaEnvironment.getCoronaActivity().getHandler().post(new Runnable(){
				public void run() {

					Log.info(TAG, "TARGET_BASE_PATH => " + path);

					// 플레이어 실행 전에 진행 중인 다운로드를 멈춘다.
					CoronaDownloadManager.getInstance().stop();

					MyHandler myHandler = new MyHandler();
					myHandler.mLuaState = L;
					myHandler.mDispatcher = dispatcher;
					myHandler.mIsArraySingleId = isArray;
					myHandler.mSingletId = singleId;
					myHandler.mSingleEventType = singleEventType;
					myHandler.mIsParticipatedSingleEvent = isParticipatedSingleEvent;

					// The request code returned here ties the player's result to myHandler, which
					// is why registration comes before startActivityForResult.
					final int NTVCALL_REQUEST = CoronaEnvironment.getCoronaActivity().registerActivityResultHandler(myHandler); 

					Intent intent = new Intent(CoronaEnvironment.getApplicationContext(), Player4UxActivity.class);
					intent.putExtra("contents_path", path);

					// is_embed goes only to the player; endedPlayContent never receives it.
					intent.putExtra("is_embed", isEmbed);
					intent.putExtra("is_array", isArray);
					CoronaEnvironment.getCoronaActivity().startActivityForResult(intent, NTVCALL_REQUEST);
				}

			});



			// Nothing is returned to Lua now; the outcome arrives later through endedPlayContent.
			return 0;
		}

		@Override
		public String getName() {
			return "play";
		}
	}


}
