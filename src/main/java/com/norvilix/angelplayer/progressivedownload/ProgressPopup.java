package com.norvilix.angelplayer.progressivedownload;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A plain progress dialog for a download, in percent.
 */
public class ProgressPopup extends ProgressDialog {
	public ProgressPopup(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setMax(100);
	}
}
