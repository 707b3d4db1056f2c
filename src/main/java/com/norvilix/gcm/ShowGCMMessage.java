package com.norvilix.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.norvilix.tomokidsJunglesurvival.R;

/**
 * The push popup: the message (extra "alert") under the app's name. Confirming opens the app,
 * bringing its running task forward when "flag" says there is one; closing only ends the popup.
 */
public class ShowGCMMessage extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gcm_message);
		((TextView) findViewById(R.id.gcm_message)).setText(getIntent().getStringExtra("alert"));

		findViewById(R.id.gcm_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ShowGCMMessage.this, CoronaActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (getIntent().getBooleanExtra("flag", false)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}
				startActivity(intent);
				finish();
			}
		});
		findViewById(R.id.gcm_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
