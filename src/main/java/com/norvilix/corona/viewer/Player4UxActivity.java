package com.norvilix.corona.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.TextView;

import com.norvilix.common.Log;
import com.norvilix.tomokidsJunglesurvival.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the content folder that Viewer.play passes. The content's renderer, the native player core,
 * is not part of this app: a view naming the content stands in for it. When the user leaves, the
 * result is a JSON text of the play: which content, and for how many seconds it played.
 */
public class Player4UxActivity extends Activity {
	private static final String TAG = "Player4UxActivity";

	private String mContentsPath;
	private long mStartTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player4ux);

		Intent intent = getIntent();
		mContentsPath = intent.getStringExtra("contents_path");
		Log.info(TAG, "contents_path : " + mContentsPath + " , is_embed : " + intent.getBooleanExtra("is_embed", false)
				+ " , is_array : " + intent.getBooleanExtra("is_array", false));

		((TextView) findViewById(R.id.contents_name)).setText(new File(mContentsPath).getName());
		mStartTime = SystemClock.elapsedRealtime();
	}

	@Override
	public void finish() {
		JSONObject result = new JSONObject();
		try {
			result.put("contentsPath", mContentsPath);
			result.put("playTime", (SystemClock.elapsedRealtime() - mStartTime) / 1000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setResult(Viewer.RESULT_CODE_JSON, new Intent().putExtra(Viewer.EXTRA_RESULT, result.toString()));
		Viewer.isFromPlayer = true;
		super.finish();
	}
}
