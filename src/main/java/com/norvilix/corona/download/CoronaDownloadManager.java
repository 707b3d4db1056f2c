/*
 * Queues product downloads for a Corona Lua app and runs them one at a time on background threads,
 * keeping progress and queue order in a DownloadDatabase. Lua scripts call the functions
 * registered under downloadManager to enqueue, stop, resume, delete, acknowledge and poll
 * downloads. Each product becomes a DownloadObject in downloadObjects keyed by product id; waiting
 * ones sit in rev_list and downloadingObj is the active one. downloadStart resolves size and URL,
 * either from a URL the caller gave or from a POST to a content service, and checks free storage.
 * It then runs the DownloadObject on its own thread, whose completion listener marks success and
 * calls startNextDownload to poll the next item and rewrite the stored order. The Lua functions
 * rely on onStarted having set the context, cache directory and database.
 */
package com.norvilix.corona.download;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.norvilix.angelplayer.AngelPlayerManager;
import com.norvilix.common.Log;
import com.norvilix.common.Util;
import com.norvilix.corona.util.GetDeviceId;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoronaDownloadManager implements CoronaRuntimeListener {

	private final static String TAG = "DownloadManager";
	/**
	 * Holds the most recently constructed manager for getInstance; null until the constructor
	 * runs.
	 */
	private static CoronaDownloadManager instance = null;

	/**
	 * Root for content files and the database; content lives under CacheDir/.norvilix.
	 */
	private String CacheDir;
	private Context context;
	/**
	 * Overall state reported by getStatus; written from Lua calls and from background threads, and
	 * download and resume only start new work while it is BEFORE_DOWNLOAD.
	 */
	private Integer manager_status = DownloadStatus.BEFORE_DOWNLOAD;
	/**
	 * The active object; startNextDownload takes it off rev_list, so it is never also queued, and
	 * refreshQueue stores it at order 0.
	 */
	private DownloadObject downloadingObj = null;
	private DownloadDatabase mDownloadDatabase;

	/**
	 * Every known product by id, finished ones included until acksuccess removes them; getStatus
	 * reports from this map.
	 */
	private Hashtable<Integer, DownloadObject> downloadObjects = new Hashtable<Integer, DownloadObject>();
	/**
	 * FIFO of waiting products: insertQueue appends with offerLast and startNextDownload takes the
	 * head with poll.
	 */
	private ConcurrentLinkedDeque<DownloadObject> rev_list = new ConcurrentLinkedDeque<DownloadObject>();
	public boolean isExit = false;
	/**
	 * Device ANDROID_ID, sent as a query parameter when insertQueue asks the server for a product
	 * URL.
	 */
	private String uuid;

	public CoronaDownloadManager() {
		super();
		instance = this;
	}

	public static CoronaDownloadManager getInstance() {
		return instance;
	}

	/**
	 * Rebuilds in-memory state from the database. The download table gives one DownloadObject per
	 * row with its stored percent, version and, for rows with their own URL, the URL. The queue
	 * table then re-enqueues each listed product that has not succeeded, creating a bare object
	 * for ids the download table lacked. refreshQueue at the end rewrites the stored order to
	 * match rev_list.
	 */
	private void initDatafromDB() {
		String productId;
		Integer percent;
		Integer status;
		Integer pid;
		String url;
		String ver;
		boolean isNeedServer;

		DownloadObject downObj;

		// Fresh collections drop anything held from an earlier start before the rows are read.
		rev_list = new ConcurrentLinkedDeque<DownloadObject>();
		downloadObjects = new Hashtable<Integer, DownloadObject>();
		downloadingObj = null;
		manager_status = DownloadStatus.BEFORE_DOWNLOAD;

		Cursor cursor = this.mDownloadDatabase.getDownloadData();
		if (cursor.moveToFirst()) {
			do {
				productId = cursor.getString(cursor
						.getColumnIndex("_id"));
				percent = cursor.getInt(cursor
						.getColumnIndex("_percent"));
				status = cursor.getInt(cursor
						.getColumnIndex("_status"));
				ver = cursor.getString(cursor
						.getColumnIndex("_version"));
				isNeedServer = cursor.getInt(cursor
						.getColumnIndex("_isneedserver")) == 1;

				Log.info(TAG,
						"[initDatafromDB] productId => " + productId
							+ " , percent => " + percent + " , status => "
							+ status + " , isNeedServer=>" + isNeedServer);

				// The _id column is read as text and parsed back into the Integer key used by
				// downloadObjects.
				pid = Integer.parseInt(productId);
				downObj = new DownloadObject(pid);

				downObj.percent = percent;
				// An empty stored version becomes null, so downloadStart skips the version-change
				// check for it.
				downObj.ver = (ver != null && ver.length() > 0) ? ver : null;
				downObj.isNeedServer = isNeedServer;

				// Server-backed rows get their URL again when insertQueue or downloadStart posts
				// to the server.
				if (!isNeedServer) {
					url = cursor.getString(cursor
							.getColumnIndex("_url"));
					Log.info(TAG, "[initDatafromDB] productId => " + productId
							+ " , url => " + url);
					try {
						// setUrl also derives path from the URL, which the partial-file and delete
						// paths need.
						downObj.setUrl(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Only success is restored; any other stored status leaves the object at
				// BEFORE_DOWNLOAD so it can be started again.
				if (status.equals(DownloadStatus.DOWNLOAD_SUCCESS))
					downObj.status = DownloadStatus.DOWNLOAD_SUCCESS;
				downloadObjects.put(pid, downObj);

			} while (cursor.moveToNext());
		}

		cursor.close();

		cursor = this.mDownloadDatabase.getQueueData();

		if (cursor.moveToFirst()) {
			do {
				productId = cursor.getString(cursor
						.getColumnIndex("_id"));

				pid = Integer.parseInt(productId);
				downObj = downloadObjects.get(pid);
				if (downObj == null) {
					downObj = new DownloadObject(pid);
					downloadObjects.put(pid, downObj);
				}
				// Finished products stay in downloadObjects for status reporting but are not
				// queued again.
				if (!downObj.status.equals(DownloadStatus.DOWNLOAD_SUCCESS)) {
					insertQueue(downObj);
				}
			} while (cursor.moveToNext());
		}

		cursor.close();

		refreshQueue();

	}

	// load corona Runtime
	@Override
	public void onLoaded(CoronaRuntime coronaRuntime) {

		// Registers the seven functions as the global table downloadManager; JNLua's register
		// leaves that table on the stack, so pop(1) restores the stack.
		LuaState luaState = coronaRuntime.getLuaState();
		NamedJavaFunction[] luaFunctions = {
				new DownloadFunction(), new StatusFunction(), new StopFunction(),
				new ResumeFunction(), new DeleteFunction(), new AckScuccessFunction(),
				new AckErrorFunction() };

		luaState.register("downloadManager", luaFunctions);
		luaState.pop(1);

	}

	@Override
	public void onStarted(CoronaRuntime coronaRuntime) {
		// The activity serves as context for the settings lookup, the database and the DRM
		// manager.
		context = CoronaEnvironment.getCoronaActivity();
		uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// When an external cache directory is available, the external files directory becomes
		// CacheDir; otherwise the internal files directory is used.
		if (context.getExternalCacheDir() != null) {
			Log.warn(TAG, "ExternalCachedir is exsit => " + context.getExternalFilesDir(null).getPath());
			CacheDir = context.getExternalFilesDir(null).getPath();
		} else {
			Log.warn(TAG, "ExternalCachedir is not exsit => " + context.getFilesDir().getPath());
			CacheDir = context.getFilesDir().getPath();
		}

		// Order matters: the database must exist before initDatafromDB reads it, and LuaStart
		// needs the rev_list that read fills.
		mDownloadDatabase = new DownloadDatabase(context, CacheDir);
		mDownloadDatabase.resetTable();
		initDatafromDB();
		LuaStart();
	}

	@Override
	public void onSuspended(CoronaRuntime coronaRuntime) {

	}

	@Override
	public void onResumed(CoronaRuntime coronaRuntime) {

	}

	@Override
	public void onExiting(CoronaRuntime coronaRuntime) {
		// Exiting cancels the active download and saves queue order before the database is closed.
		close();
	}

	/**
	 * acksuccess(productId): forgets the product in memory and reports the acknowledgement to the
	 * database; returns true only if the product was still in downloadObjects.
	 */
	private class AckScuccessFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "acksuccess";
		}

		@Override
		public int invoke(LuaState luaState) {
			Integer productId = luaState.checkInteger(1);
			Log.info(TAG, "[acksuccess] acksuccess => " + productId);
			DownloadObject obj = downloadObjects.remove(productId);
			mDownloadDatabase.successedAck(productId);

			luaState.pushBoolean(obj != null);
			return 1;
		}
	}

	/**
	 * ackerror(): resets the active object and the manager to BEFORE_DOWNLOAD so work can start
	 * again; the object stays downloadingObj, so resume(true) retries it. Always returns true.
	 */
	private class AckErrorFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "ackerror";
		}

		@Override
		public int invoke(LuaState luaState) {
			if (downloadingObj != null) {
				downloadingObj.status = DownloadStatus.BEFORE_DOWNLOAD;
				downloadingObj.errCode = 0;
			}
			manager_status = DownloadStatus.BEFORE_DOWNLOAD;
			luaState.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * delete(productId, path): drops the product from memory and the database and removes its
	 * folder; an active download is cancelled and the next queued one started, a queued one is
	 * taken off rev_list.
	 */
	private class DeleteFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "delete";
		}

		@Override
		public int invoke(LuaState luaState) {
			Integer productId = luaState.checkInteger(1);
			String path = luaState.checkString(2);
			DownloadObject obj;
			// For path 42 this is CacheDir/.norvilix/42.
			String fullPath = CacheDir + File.separator + ".norvilix"
					+ File.separator + path;

			obj = downloadObjects.get(productId);
			if (obj != null) {
				downloadObjects.remove(productId);
				if (obj.status.equals(DownloadStatus.DOWNLOADING)) {
					obj.setCancel();
					startNextDownload();
				} else if (!obj.status.equals(DownloadStatus.DOWNLOAD_SUCCESS))
					rev_list.remove(obj);

				// 파일삭제
				if ((new File(fullPath)).exists() && isInsideContentDir(fullPath)) {
					try {
						Log.debug(TAG, "[deleteDirectorys] delete ProductId => " + obj.productId + ", path =>" + fullPath);

						Util.deleteDir(fullPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else {
				// An unknown product can still have files from an earlier session; an empty path
				// would point at .norvilix itself, which isInsideContentDir also rejects.
				if (path != null && !path.equals("")
						&& (new File(fullPath)).exists()
						&& isInsideContentDir(fullPath)) {
					try {
						Log.debug(TAG, "[deleteDirectorys] delete ProductId => " + productId + ", path =>" + fullPath);

						Util.deleteDir(fullPath);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// The database row is deleted in every case, even for an unknown product.
			mDownloadDatabase.deleteTask(productId);
			Log.debug(TAG, "complete Content!!");
			return 0;
		}
	}

	/**
	 * stop(productId): cancels the product if it is active and moves on to the next queued item,
	 * otherwise takes it off the queue; either way it is forgotten in memory and in the database.
	 */
	private class StopFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "stop";
		}

		@Override
		public int invoke(LuaState luaState) {
			DownloadObject dObj;
			Integer productId = luaState.checkInteger(1);

			if (downloadingObj != null
					&& downloadingObj.productId.equals(productId)) {
				// setCancel acts only while the object is DOWNLOADING; it stops the downloader and
				// ends its thread's loop.
				downloadingObj.setCancel();

				startNextDownload();
			} else {
				dObj = downloadObjects.get(productId);
				if (dObj != null)
					rev_list.remove(dObj);
			}
			downloadObjects.remove(productId);
			mDownloadDatabase.deleteTask(productId);
			return 0;
		}
	}

	/**
	 * resume(isRetry): acts only while the manager is BEFORE_DOWNLOAD. With true it restarts the
	 * active object, or the next queued one if none; with false it drops the active object from
	 * downloadObjects and moves on.
	 */
	private class ResumeFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "resume";
		}

		@Override
		public int invoke(LuaState luaState) {
			boolean isRetry = luaState.checkBoolean(1);

			Log.error(TAG, "manager_status:" + manager_status);

			if (manager_status.equals(DownloadStatus.BEFORE_DOWNLOAD))
				if (isRetry) {
					if (downloadingObj != null) {
						downloadStart(downloadingObj);
					} else {
						startNextDownload();
					}
				} else {
					if (downloadingObj != null)
						downloadObjects.remove(downloadingObj.productId);
					startNextDownload();
				}
			return 0;
		}
	}

	/**
	 * getStatus(): returns a JSON string with list and status keys, one list entry per product in
	 * downloadObjects, in Hashtable order rather than queue order. JSONObject.put drops a key
	 * whose value is null, so path and version are absent until a URL and version are known.
	 */
	private class StatusFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getStatus";
		}

		@Override
		public int invoke(LuaState luaState) {

			JSONObject result = new JSONObject();
			JSONObject jobj;
			JSONArray list = new JSONArray();
			DownloadObject obj;

			if (!downloadObjects.isEmpty()) {
				for (Iterator<DownloadObject> objs = downloadObjects.values()
						.iterator(); objs.hasNext();) {
					obj = objs.next();
					jobj = new JSONObject();
					try {
						jobj.put("productId", obj.productId);
						jobj.put("status", obj.status);
						jobj.put("percent", obj.percent);
						jobj.put("errCode", obj.errCode);
						jobj.put("path", obj.path);
						jobj.put("version", obj.ver);
						list.put(jobj);
					} catch (JSONException e) {
					}

				}
			}

			try {
				result.put("list", list);
				result.put("status", manager_status);
			} catch (JSONException e) {
			}
			if (luaState != null)
				luaState.pushString(result.toString());

			return 1;
		}
	}

	/**
	 * download(productId [, url]): registers a new product and either starts it at once or queues
	 * it; a product already successful in the database, or already in downloadObjects, is ignored.
	 * With a url the task is stored with it and the object downloads from it; without one the URL
	 * is fetched from the server.
	 */
	private class DownloadFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "download";
		}

		@Override
		public int invoke(LuaState luaState) {
			Integer productId = luaState.checkInteger(1);
			DownloadObject downloadObject;
			String url = null;

			// The url argument is optional; when checkString throws for the second argument, url
			// stays null.
			try {
				url = luaState.checkString(2);
			} catch (Exception e) {

			}
			Log.info(TAG, "[download] function called");

			if (mDownloadDatabase.isSuccessedProduct(productId)) {
				Log.info(TAG, "[download] Already Downloaded product.... productId=>" + productId);
			} else if (!downloadObjects.containsKey(productId)) {
				// 기존에 없는 product
				downloadObject = new DownloadObject(productId);

				if (url != null) {
					downloadObject.isNeedServer = false;
					try {
						mDownloadDatabase.insertTask(productId, url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						downloadObject.setUrl(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				downloadObjects.put(productId, downloadObject);

				// Example: manager BEFORE_DOWNLOAD, nothing active and nothing queued, so the new
				// object starts directly; with two items waiting it goes to the back and the head
				// of the queue starts instead.
				if (manager_status
						.equals(DownloadStatus.BEFORE_DOWNLOAD)) {
					if (downloadingObj == null
							|| downloadingObj.status
									.equals(DownloadStatus.DOWNLOAD_SUCCESS)) {
						// 다운로드 하고 있는 오브젝트 없어야 정상
						if (rev_list.size() > 0) {
							// 큐에 데이터가 있으면 큐에 넣고 다음 다운로드 시작
							insertQueue(downloadObject);
							startNextDownload();
						} else {
							// 아닐경우 그냥 다운로드 시킴.(동작안하고 있으니)
							Log.info(TAG, "[download] Not in Downloading, just start.... productId=>" + productId);

							downloadStart(downloadObject);
						}
					} else {
						insertQueue(downloadObject);
						// An unfinished active object that is not preparing is started again after
						// the new one is queued.
						if (!downloadingObj.isPrepare)
							downloadStart(downloadingObj);
					}
				} else {
					// 다운로드가 이미 진행중 이순간 다운로드 시도가 올경우
					Log.info(TAG, "[download] In Downloading, put in queue.... productId=>" + productId);

					insertQueue(downloadObject);

				}
				refreshQueue();
			}
			return 0;
		}
	}

	/**
	 * Rewrites the stored queue from memory: downloadingObj at order 0, then rev_list items at 1,
	 * 2, 3 in FIFO order. Example: active 7 with 3 and 9 waiting gives rows (7,0), (3,1), (9,2).
	 * Synchronized with startNextDownload so a rewrite and a poll on different threads do not
	 * interleave.
	 */
	private synchronized void refreshQueue() {
		mDownloadDatabase.initQueue();

		Iterator<DownloadObject> queueList = rev_list.iterator();

		// the object currently downloading always takes order 0
		if (downloadingObj != null) {
			mDownloadDatabase.insertQueue(downloadingObj.productId, 0);

			Log.info(TAG, "[refreshQueue] insertQueue.......  productId =>" + downloadingObj.productId + " , order=>0");
		}

		int i = 1;
		DownloadObject obj;
		while (queueList.hasNext()) {
			try {
				obj = queueList.next();
				mDownloadDatabase.insertQueue(obj.productId, i);

				Log.info(TAG, "[refreshQueue] insertQueue.......  productId =>" + obj.productId + " , order=>" + i);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// i advances even when one insert throws, so later items keep their FIFO positions.
			i++;
		}

	}

	/**
	 * Canonicalises both paths, resolving .. segments and symlinks, and requires the target to lie
	 * strictly below CacheDir/.norvilix; the appended separator keeps a sibling such as .norvilix2
	 * from matching. An IOException counts as outside.
	 */
	private boolean isInsideContentDir(String fullPath) {
		try {
			String base = new File(CacheDir, ".norvilix").getCanonicalPath();
			String target = new File(fullPath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The null check skips the database steps if onStarted never ran.
	 */
	private void close() {

		if (downloadingObj != null)
			downloadingObj.setCancel();

		// DB Connection Close
		if (mDownloadDatabase != null) {
			refreshQueue();
			mDownloadDatabase.closeDB();
		}
	}

	/**
	 * Makes the head of rev_list the active object and starts it; an empty queue leaves
	 * downloadingObj null and sets the manager back to BEFORE_DOWNLOAD. Runs after success, stop,
	 * delete and resume, and from LuaStart.
	 */
	private synchronized void startNextDownload() {
		downloadingObj = rev_list.poll();
		if (downloadingObj == null) {
			manager_status = DownloadStatus.BEFORE_DOWNLOAD;
			Log.debug(TAG, "[startNextDownload] no next");
		} else {
			Log.debug(TAG, "[startNextDownload] productID => " + downloadingObj.productId + "  START");
			downloadStart(downloadingObj);
		}
		refreshQueue();
	}

	/**
	 * Marks the object as preparing and active, then on a new thread finds its size, checks
	 * storage and starts a further thread running the object itself. An object with its own URL
	 * takes the size from the connection's Content-Length; a server-backed one POSTs to the
	 * content service and reads downUrl, contentVersion and fileSize from the JSON reply. Failures
	 * leave the manager at NETWORK_ERROR, NO_DOWNLOAD_URL or STORAGE_FULL, which keeps download
	 * and resume from starting new work until ackerror resets it.
	 */
	private void downloadStart(final DownloadObject downloadObject) {

		downloadObject.isPrepare = true;
		downloadingObj = downloadObject;
		Log.info(TAG, "[downloadStart] productId => " + downloadObject.productId
				+ " , percent => " + downloadObject.percent + " , status => "
				+ downloadObject.status + " , isNeedServer=>"
				+ downloadObject.isNeedServer + " , url=>" + downloadObject.url);

		if (!downloadObject.isNeedServer) { // URL받은 경우 실행
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {

						// Set before any network call so later Lua requests see DOWNLOADING and
						// queue instead of starting.
						manager_status = DownloadStatus.DOWNLOADING;

						String ext = downloadObject.url
								.substring(downloadObject.url
										.lastIndexOf("."));

						Log.info(TAG, "----[1]----->" + ext);

						URL url = new URL(downloadObject.url);
						URLConnection urlConnection = url.openConnection();
						urlConnection.connect();
						long file_size = urlConnection.getContentLength();

						if (checkRemainStorage(file_size)) {
							Thread thread = new Thread(downloadObject);
							thread.start();

							Log.info(TAG, "[downloadStart] downloadStart GOGOGO!" + downloadObject.productId);
						} else
							manager_status = DownloadStatus.STORAGE_FULL;

					} catch (Exception e) {
						Log.error(TAG, "CoronaDownloadManager Exception 1", e);
						e.printStackTrace();
						manager_status = DownloadStatus.NETWORK_ERROR;
						downloadObject.status = DownloadStatus.NETWORK_ERROR;
					}

				}
			});

			t.start();
		} else {
			Thread t = new Thread(new Runnable() {
				public void run() {
					Log.info(TAG, "[downloadStart] downloadStart => " + downloadObject.productId);

					try {

						manager_status = DownloadStatus.DOWNLOADING;

						HttpClient client = new DefaultHttpClient();

						String postURL = "http://api.content.example:7180/tomo-svc/rest/mbook/content/product/"
								+ downloadObject.productId;

						HttpPost post = new HttpPost(postURL);

						HttpResponse responsePOST = client.execute(post);
						HttpEntity resEntity = responsePOST.getEntity();
						if (resEntity != null) {
							JSONObject jsonobj = new JSONObject(
									EntityUtils.toString(resEntity));
							if (jsonobj.getBoolean("success")) {
								downloadObject.setUrl(jsonobj
										.getString("downUrl"));

								String ext = jsonobj
										.getString("downUrl")
										.substring(
												jsonobj.getString("downUrl")
														.lastIndexOf(".") + 1);

								Log.info(TAG, "------[2]----->" + ext);

								// A stored version that differs from contentVersion deletes the
								// old zip at CacheDir/.norvilix/path/path.zip so the file is
								// fetched again.
								if (downloadObject.ver != null
										&& !downloadObject.ver
												.equals(jsonobj
														.getString("contentVersion")))
								{
									Log.debug(TAG, "File version is changed, delete and redownload at first");

									File file = new File(CacheDir + File.separator
													+ ".norvilix" + File.separator
													+ downloadObject.path + File.separator
													+ downloadObject.path + ".zip");

									if (file.exists())
										file.delete();
								}

								downloadObject.ver = jsonobj
										.getString("contentVersion");
								// fileSize arrives as text in megabytes; for example 12.5 MB
								// becomes 12.5 × 1024 × 1024 = 13107200 bytes for the storage
								// check.
								Double d = Double
										.parseDouble(jsonobj
												.getString("fileSize")
												.replace("MB", "").replace(" ",
														""))
										* 1024 * 1024;

								long fileSize_byte = d.longValue();

								if (checkRemainStorage(fileSize_byte)) {
									Thread thread = new Thread(downloadObject);
									thread.start();

									Log.info(TAG, "[downloadStart] downloadStart GOGOGO!" + downloadObject.productId);
								} else
									manager_status = DownloadStatus.STORAGE_FULL;
							} else {
								Log.warn(TAG, "[downloadStart] GETURL PROCESS FAILED!" + downloadObject.productId);
								manager_status = DownloadStatus.NO_DOWNLOAD_URL;
								downloadObject.status = DownloadStatus.NO_DOWNLOAD_URL;
								downloadObject.errCode = 100;

							}
						}
					} catch (Exception e) {

						Log.error(TAG, "[downloadStart] Exception occured", e);
						e.printStackTrace();
						manager_status = DownloadStatus.NETWORK_ERROR;
					}
				}
			});

			t.start();
		}
	}

	// requires free space of three times the file size
	private boolean checkRemainStorage(long filesize) {
		StatFs stat = new StatFs(CacheDir);
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availableSize = blockSize * availableBlocks;

		// Example: 4096-byte blocks with 50000 free give 204800000 bytes, so files up to 68266666
		// bytes pass and one byte more fails.
		if ((3 * filesize) > availableSize) {
			Log.info(TAG, "[checkRemainStorage] Storage Full => fileSize:" + filesize + " , availableSize:"
					+ availableSize);

			return false;
		} else {
			Log.info(TAG, "[checkRemainStorage] Storage OK => fileSize:" + filesize + " , availableSize:"
					+ availableSize);
		}
		return true;
	}

	/**
	 * Appends to the back of rev_list, then on a background thread estimates percent for a partly
	 * downloaded file. If CacheDir/.norvilix/path/path plus the URL's extension exists, percent
	 * becomes its length over the remote Content-Length times 100; a server-backed item first
	 * POSTs with uuid to learn its URL. Example: 30 MB on disk of a 120 MB file gives 25.
	 */
	private void insertQueue(final DownloadObject downloadObject) {
		rev_list.offerLast(downloadObject);

		if (!downloadObject.isNeedServer) { // URL받은 경우 실행
			Thread t = new Thread(new Runnable() {
				public void run() {
					File downloadedfile = new File(CacheDir + File.separator
							+ ".norvilix" + File.separator + downloadObject.path
							+ File.separator + downloadObject.path
							+ downloadObject.url.substring(downloadObject.url
									.lastIndexOf(".")));
					if (downloadedfile.exists()) {
						long downloadedfile_size = downloadedfile.length();
						try {
							URL url = new URL(downloadObject.url);
							URLConnection urlConnection = url.openConnection();
							urlConnection.connect();
							long file_size = urlConnection.getContentLength();

							downloadObject.percent = (long) ((double) downloadedfile_size
									/ file_size * 100);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			});
			t.start();
		} else {

			Thread t = new Thread(new Runnable() {
				public void run() {

					try {

						HttpClient client = new DefaultHttpClient();
						String postURL = "http://api.content.example:7180/tomo-svc/rest/mbook/content/product/"
								+ downloadObject.productId + "?uuid=" + uuid;

						HttpPost post = new HttpPost(postURL);

						HttpResponse responsePOST = client.execute(post);
						HttpEntity resEntity = responsePOST.getEntity();
						if (resEntity != null) {
							JSONObject jsonobj = new JSONObject(
									EntityUtils.toString(resEntity));
							if (jsonobj.getBoolean("success")) {
								downloadObject.setUrl(jsonobj
										.getString("downUrl"));

								File downloadedfile = new File(CacheDir
										+ File.separator + ".norvilix"
										+ File.separator + downloadObject.path
										+ File.separator + downloadObject.path
										+ downloadObject.url
												.substring(downloadObject.url
														.lastIndexOf(".")));

								if (downloadedfile.exists()) {
									long downloadedfile_size = downloadedfile
											.length();

									URL url = new URL(downloadObject.url);
									URLConnection urlConnection = url
											.openConnection();
									urlConnection.connect();
									long file_size = urlConnection
											.getContentLength();

									downloadObject.percent = (long) ((double) downloadedfile_size
											/ file_size * 100);
								}

							}
						}
					} catch (Exception e) {

					}
				}
			});

			t.start();
		}
	}

	/**
	 * Java-side form of resume(true): only while BEFORE_DOWNLOAD, restarts the active object or
	 * takes the next queued one.
	 */
	public void resume() {
		if (manager_status.equals(DownloadStatus.BEFORE_DOWNLOAD)) {
			if (downloadingObj != null) {
				downloadStart(downloadingObj);
			} else {
				startNextDownload();
			}
		}
	}

	/**
	 * Pauses without dropping: the object stays downloadingObj, so resume() can start it again.
	 */
	public void stop() {
		if (downloadingObj != null
				&& downloadingObj.status.equals(DownloadStatus.DOWNLOADING)) {
			downloadingObj.setCancel();
			manager_status = DownloadStatus.BEFORE_DOWNLOAD;
		}
	}

	/**
	 * Runs at the end of onStarted; starts the first queued download restored from the database
	 * and, if an unfinished item is then active, shows a toast.
	 */
	private void LuaStart() {
		if (rev_list.size() > 0)
			startNextDownload();

		if (downloadingObj != null) {
			Log.info(TAG, "[WebviewStart] downloadingObj not null => " + downloadingObj.productId);
			if (!downloadingObj.status.equals(DownloadStatus.DOWNLOAD_SUCCESS))
				Util.ShowToast("\uc774\uc804\uc5d0 \uc644\ub8cc\ub418\uc9c0 \uc54a\uc740 \ub2e4\uc6b4\ub85c\ub4dc\ub97c \uc9c4\ud589\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4.");
		}
	}

	/**
	 * One product's download state plus the Runnable that performs it; its fields are read and
	 * written from the Lua thread, the preparation threads and the download callbacks without
	 * locking.
	 */
	public class DownloadObject implements Runnable {

		String url;
		Integer productId;
		String ver;

		HttpDownloaderImpl downloader;
		Looper looper;
		/**
		 * True until a URL is supplied, meaning the URL must be requested from the content server.
		 */
		boolean isNeedServer = true;
		/**
		 * 0 to 100, set by progress callbacks or estimated from a partial file by insertQueue.
		 */
		long percent = 0;
		/**
		 * Starts at 1 and failures retry while it is at most 3, so three retries follow the first
		 * attempt before the error is reported.
		 */
		int retry_cnt = 1;
		Integer status = DownloadStatus.BEFORE_DOWNLOAD;
		Integer errCode = 0;
		/**
		 * Set by downloadStart and cleared on completion; download() uses it to decide whether to
		 * restart the active object.
		 */
		boolean isPrepare = false;

		/**
		 * Last URL segment without extension, used as both folder and file name under .norvilix.
		 */
		String path;

		DownloadObject(Integer productId) {
			this.productId = productId;
		}

		/**
		 * Example: a URL ending in /files/book42.zip gives path book42.
		 */
		public void setUrl(String url) throws Exception {
			this.url = url;

			this.path = url.substring(url.lastIndexOf("/") + 1,
					url.lastIndexOf("."));
		}

		/**
		 * Once status leaves DOWNLOADING, a late success callback neither marks the object
		 * successful nor advances the queue.
		 */
		public void setCancel() {
			try {
				if (status.equals(DownloadStatus.DOWNLOADING)) {
					status = DownloadStatus.BEFORE_DOWNLOAD;
					if (downloader != null)
						downloader.downloadFileCancel();
					if (looper != null)
						looper.quit();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public long getPercent() {
			return percent;
		}

		/**
		 * Runs on its own thread: records the task as started with its version, attaches
		 * completion and progress listeners, then starts the async download and blocks in
		 * Looper.loop until the looper is quit.
		 */
		public void run() {
			Log.info(TAG, "[DownloadObject][run] Download start productId=>" + productId);

			downloader = new HttpDownloaderImpl(CacheDir);

			status = DownloadStatus.DOWNLOADING;
			try {
				// An insertTask failure is ignored; started is recorded either way.
				mDownloadDatabase.insertTask(productId);
			} catch (Exception e) {

			}

			mDownloadDatabase.started(productId, ver);

			// Without a URL the object fails with errCode 100 before any Looper is created.
			if (url == null) {
				status = DownloadStatus.NO_DOWNLOAD_URL;
				manager_status = DownloadStatus.NO_DOWNLOAD_URL;
				errCode = 100;
				return;
			}

			downloader
					.setOnDownloadFileCompletedListener(new HttpDownloader.OnDownloadFileCompletedListener() {
						@Override
						public void onDownloadFileCompleted(
								HttpDownloader.DownloadFileCompleted event) {
							Log.info(TAG, "[DownloadObject][run][onDownloadFileCompleted] event.statusCode => " + event.statusCode);

							// this download's thread is done; a retry runs on a thread of its own
							looper.quit();
							isPrepare = false;
							if (event.statusCode == 0) {
								// A .wvm file also gets a DRM license; if the first acquisition
								// fails, a second method is tried and its result only logged, and
								// success handling below goes on without waiting for either.
								if(event.file.getAbsolutePath().contains(".wvm")) {
									String path = event.file.getAbsolutePath();

									context = CoronaEnvironment.getCoronaActivity();
									AngelPlayerManager apm = new AngelPlayerManager(context);
									apm.drmAcquireLicense(GetDeviceId.getDeviceIdFunction(context), path, new AngelPlayerManager.OnSetLisenerDrmAcquireRights() {

										@Override
										public void onSetLisenerDrmAcquireRights(boolean bSuccess) {
											Log.info(TAG, "onSetLisenerDrmAcquireRights :" + bSuccess);
											if(!bSuccess) {
												context = CoronaEnvironment.getCoronaActivity();
												AngelPlayerManager apm = new AngelPlayerManager(context);
												apm.drmAcquireLicenseForMuf(GetDeviceId.getDeviceIdFunction(context), path, new AngelPlayerManager.OnSetLisenerDrmAcquireRights() {
													
													@Override
													public void onSetLisenerDrmAcquireRights(boolean bSuccess) {
														Log.info(TAG, "Second onSetLisenerDrmAcquireRights / "+bSuccess);
													}
												});
											}
										}
									});
								}

								Log.info(TAG, "[DownloadObject][run] Download Success productId=>" + productId);
								Log.info(TAG, "[DownloadObject][run] Download Success path=>" + event.file.getAbsolutePath());

								// Only a still-DOWNLOADING object counts as successful; a
								// cancelled one keeps BEFORE_DOWNLOAD and the queue does not
								// advance.
								if (status.equals(DownloadStatus.DOWNLOADING)) {
									status = DownloadStatus.DOWNLOAD_SUCCESS;

									mDownloadDatabase.successed(productId);
									startNextDownload();
								}
							} else {
								mDownloadDatabase.erroroccured(productId);

								if (retry_cnt <= 3) {
									retry_cnt++;
									// The retry goes through downloadStart, which resolves size
									// and URL again on a new thread.
									downloadStart(downloadingObj);
								} else {
									manager_status = DownloadStatus.NETWORK_ERROR;
									status = DownloadStatus.NETWORK_ERROR;
									errCode = event.statusCode;
								}
							}

						}
					});
			downloader
					.setOnDownloadProgressChangedListener(new HttpDownloader.OnDownloadProgressChangedListener() {
						@Override
						public void onDownloadProgressChanged(
								long bytesReceived, long totalBytesReceived) {
							// Example: 512000 and 2048000 give 25.
							long tmp = (long) ((double) bytesReceived
									/ totalBytesReceived * 100);

							if (percent != tmp) {
								percent = tmp;
							}
						}

					});

			// The thread gets its own Looper, stored so the completion listener and setCancel can
			// quit it; Looper.loop keeps the thread alive until then.
			Looper.prepare();
			looper = Looper.myLooper();

			downloader.downloadFileAsync(url, path, null);
			Looper.loop();

		}
	}
}
