package com.norvilix.angelplayer;

import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;

import com.norvilix.common.Log;

/**
 * Gets the DRM licence of a downloaded .wvm file for this device from Android's DRM framework.
 */
public class AngelPlayerManager {
	private static final String TAG = "AngelPlayerManager";
	private static final String WVM_MIME_TYPE = "video/wvm";
	private static final String KEY_DEVICE_ID = "WVDeviceIDKey";
	private static final String KEY_ASSET_URI = "WVAssetURIKey";

	public interface OnSetLisenerDrmAcquireRights {
		void onSetLisenerDrmAcquireRights(boolean bSuccess);
	}

	private final Context mContext;

	public AngelPlayerManager(Context context) {
		mContext = context;
	}

	/** Acquires the rights at once; the listener hears whether the framework granted them. */
	public void drmAcquireLicense(String deviceId, String path, OnSetLisenerDrmAcquireRights listener) {
		DrmManagerClient client = new DrmManagerClient(mContext);
		DrmInfoRequest request = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, WVM_MIME_TYPE);
		request.put(KEY_DEVICE_ID, deviceId);
		request.put(KEY_ASSET_URI, path);
		int result = client.acquireRights(request);
		client.release();
		Log.info(TAG, "acquireRights " + path + " : " + result);
		listener.onSetLisenerDrmAcquireRights(result == DrmManagerClient.ERROR_NONE);
	}

	/**
	 * The second way: the rights information is processed by the framework, which answers later
	 * through its event or error listener.
	 */
	public void drmAcquireLicenseForMuf(String deviceId, String path, final OnSetLisenerDrmAcquireRights listener) {
		DrmManagerClient client = new DrmManagerClient(mContext);
		client.setOnEventListener(new DrmManagerClient.OnEventListener() {
			public void onEvent(DrmManagerClient client, DrmEvent event) {
				if (event.getType() == DrmEvent.TYPE_DRM_INFO_PROCESSED) {
					client.release();
					listener.onSetLisenerDrmAcquireRights(true);
				}
			}
		});
		client.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
			public void onError(DrmManagerClient client, DrmErrorEvent event) {
				Log.info(TAG, "processDrmInfo error : " + event.getType());
				client.release();
				listener.onSetLisenerDrmAcquireRights(false);
			}
		});
		DrmInfo info = new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, path.getBytes(), WVM_MIME_TYPE);
		info.put(KEY_DEVICE_ID, deviceId);
		info.put(KEY_ASSET_URI, path);
		if (client.processDrmInfo(info) != DrmManagerClient.ERROR_NONE) {
			client.release();
			listener.onSetLisenerDrmAcquireRights(false);
		}
	}
}
