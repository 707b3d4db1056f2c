/*
 * Handles incoming push intents on a background worker thread, holding a partial wake lock from
 * hand-off until handling ends. runIntentInService stores the context, acquires the shared lock
 * and starts this service. onHandleIntent routes RECEIVE intents to onMessage and releases the
 * lock in a finally. onMessage skips a message when CoronaActivity tops the most recent task;
 * otherwise it sets the icon badge, vibrates, and either opens ShowGCMMessage or posts a
 * notification. showNotify picks a big-picture or big-text style depending on whether the picture
 * downloads, and builds the tap action from the type and target extras.
 */
package com.norvilix.gcm;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.ansca.corona.CoronaActivity;
import com.norvilix.common.Log;
import com.norvilix.tomokidsJunglesurvival.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class GCMService extends IntentService {

    /**
     * Notification styles chosen in showNotify; big text is the fallback whenever no picture can
     * be shown.
     */
    private static final int BIG_TEXT_STYLE = 1;
    private static final int BIG_PICTURE_STYLE = 2;
    
    /**
     * Every connected state shares the value 1, so a caller comparing against NETWORK_DISCONNECTED
     * only learns whether the device is connected.
     */
    private static final int NETWORK_DISCONNECTED = 0;
    private static final int NETWORK_CONNECTED_WIFI = 1;
    private static final int NETWORK_CONNECTED_3G = 1;
    private static final int NETWORK_CONNECTED_ETC = 1;
    
    /**
     * The class object serves as the monitor that guards creation and release of the static wake
     * lock.
     */
    private static final Object LOCK = GCMService.class;
    private String Tag = "GCMService";
	/**
	 * Set by runIntentInService and used later by onMessage for the badge update; it stays null if
	 * the service runs without that call.
	 */
	private static Context m_context;
	/**
	 * Shared by all intents: it is created once, acquired once per runIntentInService call and
	 * released once per onHandleIntent, which keeps this reference-counted lock balanced.
	 */
	private static PowerManager.WakeLock sWakeLock;
	
	public GCMService() {
		super("");
	    Log.info("GCMCheck", "Starting GCMService:GCMService Default");
	}
	
	public GCMService(String name) {
		super(name);
	    Log.info("GCMCheck", "Starting GCMService:GCMService Not Default");
	}

	/**
	 * Must run before the service handles the intent, because it acquires the lock that
	 * onHandleIntent releases; it reuses the caller's intent, pointed at this class.
	 */
	static void runIntentInService(Context context, Intent intent) {
		m_context = context;
		Log.info("GCMCheck", "Starting runIntentInService");
		// LOCK guards the lazy creation so that two concurrent first calls cannot each create a
		// lock.
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"my_wakelock");
			}
		}
		// Acquiring before startService keeps the CPU awake until onHandleIntent runs and releases
		// the lock.
		sWakeLock.acquire();
		// Intent의 ClassName을 설정해 줌.
		intent.setClassName(context, GCMService.class.getName());
		// IntentService queues intents and handles them one at a time on its worker thread.
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    Log.info("GCMCheck", "Starting GCMService:onHandleIntent");
		try {
			String action = intent.getAction();
			Log.info(Tag, "[onHandleIntent] action : " + action );
			// REGISTRATION intents are accepted and ignored, and other actions also fall through
			// to the release; a null action throws here, yet the finally still releases the lock.
			if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
				// 등록 메시지는 처리하지 않음
			} else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
				onMessage(intent);
			}
		} finally {
			synchronized (LOCK) {
				sWakeLock.release();
			}
		}
	}


	///////////////////////////////////////////////////////////////////////
	//
	// [Event] Push Message를 받을때 호출됨
	//
	///////////////////////////////////////////////////////////////////////
	public void onMessage(Intent intent) 
	{
	    Log.info("GCMCheck", "Starting GCMService:OnMessage");

	    // index stays -1 when no task has CoronaActivity on top, or when the task query throws.
	    String nowAPP="";
	    int index=-1;
	    try{
	        ActivityManager activityManager = (ActivityManager)getSystemService( ACTIVITY_SERVICE );


	        // Returns up to 100 tasks, most recent first, so position 0 is the task the user is
	        // in.
	        List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(100);

	        // get(0) throws on an empty list, which the catch treats as not found.
	        ActivityManager.RunningTaskInfo minfo= taskInfo.get(0);
	        String temp;
	        // Stops at the first task whose top activity is CoronaActivity and records its
	        // position.
	        for(int i=0;i<taskInfo.size();i++)
	        {
	            minfo= taskInfo.get(i);
	            temp =minfo.topActivity.getClassName();

	            if(temp.equals("com.ansca.corona.CoronaActivity"))
	            {
	                nowAPP =temp;
	                index=i;
	                //index=0 은 해당 활동이 액티비티가 적용된 앱임을 나타냄
	                Log.info("GCMCheck", "Starting GCMService:Name : "+nowAPP);
	                break;
	            }
	        }

	    }catch(Exception e){
	        nowAPP="";
	     
	        Log.info("GCMCheck", "Starting GCMService:getName Failed");
	        e.printStackTrace();
	    }


	    Log.info("GCMCheck", "AppName : " + nowAPP+" PackageName : "+getPackageName());
	    // Only index 0, meaning CoronaActivity tops the most recent task, drops the message; for
	    // example, index -1 (no such task) and index 2 (in the background) both go on to the badge
	    // and the alert.
	    if(index!=0){
	        // Sets the badge to 1 rather than adding to it, using the context saved by
	        // runIntentInService.
	        IconBadgeUtils.updateIconBadgeCount(m_context, 1);
	        //진동
	        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	        // Vibrates for 1000 milliseconds.
	        vibrator.vibrate(1000);


	        String type = intent.getStringExtra("type");
	        String msg = intent.getStringExtra("msg");
	        final String bigPictureURL = intent.getStringExtra("pictureURL");
	        String popup = intent.getStringExtra("popup");
	        final String packagename = intent.getStringExtra("target");
	        // Popup "Y" (any case) opens ShowGCMMessage; any other value, or none, posts a notification.
	        if("Y".equalsIgnoreCase(popup))
	        {
	            Log.info("GCMCheck", "Starting GCMService:NewIntent - "+index);


	            Log.info("GCMCheck", "type : "+type);
	            Log.info("GCMCheck", "msg : "+msg);
	            Log.info("GCMCheck", "bigPictureURL : "+bigPictureURL);
	            Log.info("GCMCheck", "packagename : "+packagename);

	            // The message is copied under "alert", and every received extra is forwarded to
	            // ShowGCMMessage.
	            intent.putExtra("alert", msg);
	            Intent i = new Intent(this,ShowGCMMessage.class);
	            i.putExtras(intent);

	            // flag tells ShowGCMMessage whether a CoronaActivity task was found: false for -1,
	            // true for a task in the background.
	            if(index ==-1)
	                i.putExtra("flag", false);
	            else
	                i.putExtra("flag", true);

	            // A service has no task of its own, so starting an activity from it needs
	            // FLAG_ACTIVITY_NEW_TASK.
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(i);
	        }else
	        {
	                String imgurl_big = bigPictureURL;

	            if(imgurl_big != null && !imgurl_big.startsWith("https://"))  
	            {  
	                // 이미지 주소값 설정  
	                String support = "http://" ;  
	                imgurl_big = imgurl_big.replace(support, "");  
	                imgurl_big = support + imgurl_big;  
	            }     
	            Log.info("GCMCheck", "Starting GCMService:NewIntent - "+index);


	            Log.info("GCMCheck", "type : "+type);
	            Log.info("GCMCheck", "msg : "+msg);
	            Log.info("GCMCheck", "bigPictureURL : "+imgurl_big);
	            Log.info("GCMCheck", "packagename : "+packagename);

	            showNotify(type, msg, imgurl_big,packagename) ;
	        }
	    }
	    else
	    {
	        Log.info("GCMCheck", "Starting GCMService:OtherSide");
	    }
	    Log.info("GCMCheck", "-----------------------------------------");
	}
	
	//안드로이드에서 노티피케션이 발생되도록 해주는 메소드
	public void showNotify(String type, String msg, String bigPictureURL,final String url)        
	{
	    Context context = getBaseContext();
	    NotificationManager mNotifyMgr =
	            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	    // A fixed id means each new notification replaces the previous one instead of stacking.
	    int mNotificationId = -65535;

	    Bitmap remote_picture = null;
	    int Style = BIG_TEXT_STYLE; // 1 : big_text, 2 : big_picture
	    int icon = R.drawable.notification_icons;
	    if(bigPictureURL == null || bigPictureURL.equals("http://")){
	        Log.info("GCMCheck", "bigText!!!!");
	        Style = BIG_TEXT_STYLE;
	    }else{
	        // URL information
	        try {
	            // The picture is fetched synchronously on the worker thread, before the
	            // notification is built.
	            InputStream picture = (InputStream)new URL(bigPictureURL).getContent();
	            remote_picture = BitmapFactory.decodeStream(picture);
	            picture.close();
	            // Even after a successful download, a disconnected result from checkNetworkState
	            // falls back to big text.
	            if(checkNetworkState(getBaseContext())== NETWORK_DISCONNECTED)
	            {
	                // showNotify Big Text
	                Log.info("GCMCheck", "big picture>> network disconnected");
	                Style = BIG_TEXT_STYLE;
	            }else
	            {
	                Log.info("GCMCheck", "big picture >> network connected");
	                // showNotify Big Picture
	                Style = BIG_PICTURE_STYLE;
	            }

	        } catch (IOException e) {
	            // This catch also covers a malformed URL, which is an IOException; the style falls
	            // back to big text.
	            Log.info("GCMCheck", "big picture>> picture url error!");
	            e.printStackTrace();
	            // showNotify Big Text
	            Style = BIG_TEXT_STYLE;
	        }
	    }


	    // Each branch below assigns contentIntent, all with request code 0 and flags 0.
	    PendingIntent contentIntent;
	        // "MAIN", or no target, reopens CoronaActivity. Otherwise the target is treated as a
	        // package name if it contains "com.norvilix", and as a web link if not.
	        if("MAIN".equals(type) || url == null)
	        {
	            // 앱 실행 activity intent
	            contentIntent = PendingIntent.getActivity(this, 0,new Intent()
	            .setClassName(getPackageName(), CoronaActivity.class.getName()).putExtra("KILL_APP", true), 0);
	        }else
	        {
	        	Log.info("GCMCheck", "url ok!!!!");

                if(url.contains("com.norvilix"))
                {
                    try
                    {
	                    Log.info("GCMCheck", "package app exist");
	                    // getPackageInfo throws NameNotFoundException when the package is not
	                    // installed, which switches the tap action to its market page.
	                    context.getPackageManager().getPackageInfo(url, PackageManager.GET_ACTIVITIES);
	                    Intent packageappIntent = context.getPackageManager().getLaunchIntentForPackage(url);
	                    contentIntent = PendingIntent.getActivity(getBaseContext(), 0, packageappIntent, 0);
                    }catch (PackageManager.NameNotFoundException e) {
	                    Log.info("GCMCheck", "package app exist x");
	                    String url_market = "market://details?id="+ url;
	                    Intent packageappIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url_market));
	                    contentIntent = PendingIntent.getActivity(getBaseContext(), 0, packageappIntent, 0);
                    }
                }
                else
                {
                	Log.info("GCMCheck", "url link go!");
                	String support = "http://" ; 
                	String link = url.replace(support, "");
                	if(!url.startsWith("https://"))
                		link = support + link;
                	
                    Intent packageappIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(link));
                    contentIntent = PendingIntent.getActivity(getBaseContext(), 0, packageappIntent, 0);
                
                }
	        }

	    NotificationCompat.Builder mBuilder;
	    // Both builders share the icon, the app-name title and ticker, the message text, the tap
	    // action and auto-cancel; only the expanded style differs.
	    if(Style == BIG_PICTURE_STYLE)
	    {
	        Log.info("GCMCheck", "Style : "+Style);
	        NotificationCompat.BigPictureStyle notiStyle_bigpicture = new NotificationCompat.BigPictureStyle();
	        notiStyle_bigpicture.bigPicture(remote_picture);
	        notiStyle_bigpicture.setBigContentTitle(this.getResources().getString(R.string.app_name));
	        notiStyle_bigpicture.setSummaryText(msg);
	        mBuilder = 
	                new NotificationCompat.Builder(this)
	        .setSmallIcon(icon)
	        .setContentTitle(this.getResources().getString(R.string.app_name))
	        .setContentText(msg)
	        .setContentIntent(contentIntent)
	        .setTicker(this.getResources().getString(R.string.app_name))
	        .setAutoCancel(true)
	        .setStyle(notiStyle_bigpicture); 
	    }
	    else 
	    {
	        Log.info("GCMCheck", "Style : "+Style);
	        NotificationCompat.BigTextStyle notiStyle_bigtext = new NotificationCompat.BigTextStyle();
	        notiStyle_bigtext.bigText(msg);
	        notiStyle_bigtext.setBigContentTitle(this.getResources().getString(R.string.app_name));
	        mBuilder = 
	                new NotificationCompat.Builder(this)
	        .setSmallIcon(icon)
	        .setContentTitle(this.getResources().getString(R.string.app_name))
	        .setContentText(msg)
	        .setContentIntent(contentIntent)
	        .setTicker(this.getResources().getString(R.string.app_name))
	        .setAutoCancel(true)
	        .setStyle(notiStyle_bigtext);
	    }
	    mNotifyMgr.notify(mNotificationId, mBuilder.build());

	} 
	
	/**
	 * 네트워크 상태 확인
	 * return int :: DISCONNECTED(0) // 연결(1)
	 * */
	public static int checkNetworkState(Context mCtx)
	{
	    // Returns 0 when there is no active network or it is not connected, and otherwise 1, since
	    // the Wi-Fi, mobile and other constants are all 1.
	    ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    // 네트워크에 연결되어 있지 않는 경우
	    if ((info == null) || !info.isConnected())
	        return  NETWORK_DISCONNECTED ;
	    // 와이파이
	    if (info.getType() == ConnectivityManager.TYPE_WIFI)
	        return NETWORK_CONNECTED_WIFI ;
	    // 3G망 연결된 경우
	    if (info.getType() == ConnectivityManager.TYPE_MOBILE)
	        return NETWORK_CONNECTED_3G ;
	    return NETWORK_CONNECTED_ETC ;
	}
	
	

}
