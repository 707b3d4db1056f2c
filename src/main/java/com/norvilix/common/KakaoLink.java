package com.norvilix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Opens the KakaoTalk app with a kakaolink: URI carrying an app link.
 */
public class KakaoLink {
	public static KakaoLink getLink(Context context) {
		return new KakaoLink();
	}

	/**
	 * Each value is encoded with encoding, the meta info array as JSON. Throws
	 * ActivityNotFoundException when nothing opens kakaolink: URIs.
	 */
	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray)
			throws UnsupportedEncodingException {
		JSONArray metaInfo = new JSONArray();
		for (Map<String, String> info : metaInfoArray) {
			metaInfo.put(new JSONObject(info));
		}
		String uri = "kakaolink://sendurl?msg=" + URLEncoder.encode(message, encoding)
				+ "&url=" + URLEncoder.encode(url, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVer, encoding)
				+ "&appname=" + URLEncoder.encode(appName, encoding)
				+ "&metainfo=" + URLEncoder.encode(metaInfo.toString(), encoding);
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}
}
