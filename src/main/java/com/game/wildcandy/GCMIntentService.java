/*
 * Receives GCM push messages and reports registration, unregistration and errors to the Unity
 * object "JavaCallTest" by method name. For each message, onMessage checks whether this app's
 * package owns the top activity of the most recent task. If it does, the text goes through the
 * static GCM_MSG field to SET_TOAST, which hands it to the handler to show a custom toast.
 * Otherwise the extras are read with empty or zero defaults, and a notification is posted either
 * with or without a downloaded image; both of these paths then start AlertDialogActivity with the
 * title and message.
 */
package com.game.wildcandy;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;
import com.IxmeNo.Baduki.CustomUnityPlayerActivity;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GCMIntentService extends GCMBaseIntentService {
	
	/**
	 * Passed to the superclass constructor below, which uses it as the sender ID when registering.
	 */
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Last message text received while the app was in front, written by onMessage and read once by
	 * SET_TOAST; being static it is shared by every instance of the service.
	 */
	static String GCM_MSG = "";
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * handleMessage runs there, not on the thread that sends.
	 */
	private Handler handler = new Handler() {
        // Rebuilds the whole toast view on every message; msg.obj must be the String text, which
        // sits to the right of the app icon because a LinearLayout defaults to horizontal
        // orientation.
        public void handleMessage(Message msg) {

            //--------------------------------------------------------------------------
            //  Toast를 표시
            //--------------------------------------------------------------------------

        	LinearLayout ll = new LinearLayout(getApplicationContext());
        	ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 
        	LinearLayout.LayoutParams.WRAP_CONTENT));

        	TextView tv = new TextView(getApplicationContext());
        	tv.setText((String) msg.obj); 
        	tv.setTextSize(15); 
        	tv.setTextColor(Color.BLACK);
        	tv.setPadding(5, 5, 5, 5);

        	ImageView image = new ImageView(ll.getContext());
        	image.setImageResource(R.drawable.app_icon);

        	ll.setBackgroundResource(R.drawable.candy_push_toast);
        	ll.setGravity(Gravity.CENTER); 
        	ll.addView(image); 
        	ll.addView(tv);

        	// makeText only supplies a toast with LENGTH_LONG duration; setView below replaces its
        	// default text view with the layout built above.
        	Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
        	// Centers the toast on both axes with zero x and y offset.
        	t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0); 
        	t.setView(ll); 
        	t.show();
        }
    };
	
	/**
	 * The GCM base service needs the sender ID at construction, before any callback runs.
	 */
	public GCMIntentService() {
		super(GCM_SENDER_ID);
	}

	@Override
	public void onRegistered(Context context, String registrationId) {
		// Spaces are stripped before the ID reaches Unity, so "ab c" arrives as "abc".
		String id = registrationId.replace(" ", "");
		// Arguments are target object name, method name and a single string argument.
		UnityPlayer.UnitySendMessage("JavaCallTest", "PushRegistered", id);		
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// The registration ID is not forwarded; Unity only receives the fixed text.
		UnityPlayer.UnitySendMessage("JavaCallTest", "PushUnRegistered", "Unregistered");
	}

	@Override
	public void onError(Context context, String errorId) {
		// The error ID is passed to Unity unchanged.
		UnityPlayer.UnitySendMessage("JavaCallTest", "PushRegError", errorId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		
		// Only the first entry, the most recently active task, is inspected. The other entries
		// requested are ignored. With no task listed, the app is not running.
		List<ActivityManager.RunningTaskInfo> runList = am.getRunningTasks(10);
		// An empty task list yields a ComponentName with empty names, so getPackageName below
		// still has an object to call.
		ComponentName componentName = runList.isEmpty() ? new ComponentName("", "") : runList.get(0).topActivity;
		String packageName = componentName.getPackageName();
		boolean isAppRunning = false;
		
		// The check is contains, not equals, so any top package whose name includes ours counts,
		// e.g. "com.game.wildcandy.extra" matches "com.game.wildcandy".
		if(packageName.contains(this.getPackageName())) {
			isAppRunning = true;
		} else {
			isAppRunning = false;
		}
		
		Log.d("otck","##### isAppRunning : "+ isAppRunning);
		
		if(isAppRunning == true){
			// 앱이 현재 running 되고 있는 상태에서 푸시 수신 시,
			GCM_MSG = intent.getStringExtra("message");
			SET_TOAST();
			
		} else{
			// 앱이 현재 종료되어 있을 때,
			String title_msg =  intent.getStringExtra("title_msg");
			Log.d("otck","##### title_msg : "+ title_msg);
			// Missing extras become empty strings so the text setters and builders below always
			// receive non-null text.
			if(title_msg == null){
				title_msg = "";
			}
			String msg =  intent.getStringExtra("message");
			Log.d("otck","##### message : "+ msg);
			if(msg == null){
				msg = "";
			}			
			
			String pushurl =  intent.getStringExtra("pushlink");
			if(pushurl != null){
				pushurl = pushurl.replace(" ","");
			}
			Log.d("otck","##### pushlink : "+ pushurl);
			if(pushurl == null){
				pushurl = "";
			}
			
			String strUrl =  intent.getStringExtra("img_url");
			if(strUrl != null){
				// Same space stripping for the image URL, which decides the branch below.
				strUrl = strUrl.replace(" ","");
			}
			Log.d("otck","##### strUrl : "+ strUrl);
			if(strUrl == null){
				strUrl = "";
			}
			
			String strID =  intent.getStringExtra("num");
			Log.d("otck","##### strUrl : "+ strUrl);
			if(strID == null){
				// A missing num defaults to "0", so every such push shares one notification slot.
				strID = "0";
			}
			
			// A non-numeric num such as "12a" makes parseInt throw NumberFormatException before
			// any notification is posted.
			int id = Integer.parseInt(strID);
			Log.d("otck","############# id : "+ id);
			
			// A non-empty image URL selects the image path; an img_url of " " is stripped to
			// length 0 above and takes generateNotification2 instead.
			if(strUrl != null && strUrl.length() > 0)
			{
				Log.d("otck","############# strUrl == null || strUrl.length() <= 0 notificationWithBigPictureAndHeadUp ############");
				
				 notificationWithBigPictureAndHeadUp(context, title_msg, msg, pushurl, strUrl, id);
			}
			else
			{
				Log.d("otck","############# strUrl == null || strUrl.length() <= 0 generateNotification2 ############");
				
				generateNotification2(context, title_msg, msg , pushurl, id);
			}
		}
	}	

	/**
	 * Posts a notification whose collapsed view is the push layout filled with title, message and
	 * time, opens CustomUnityPlayerActivity when tapped, then starts the popup activity.
	 */
	private void generateNotification2(Context context, String title_message, String message, String pushurl, int noti_id){
		
		// Notification 알림 아이콘 지정
		int icon = getResources().getIdentifier("candycasino", "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable named candycasino exists, which this log makes
		// visible.
		Log.d("otck","############# icon : "+ icon);
		
		long when = System.currentTimeMillis();

		// 푸시 알림 시간 표시
	    Date date = new Date(when);
        // Uses the default locale and time zone: an AM/PM marker then a 12-hour time, e.g. "PM
        // 03:25" in an English locale.
        SimpleDateFormat CurDateFormat = new SimpleDateFormat("a hh:mm");
        String strCurDate = CurDateFormat.format(date);
	    
	    Intent notificationIntent = new Intent(context, CustomUnityPlayerActivity.class);
	    Intent push =new Intent();
	    // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the front
	    // instead of stacking a new one.
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_UPDATE_CURRENT lets a matching existing PendingIntent be updated with this intent's
		// extras rather than kept as it was.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0, push, PendingIntent.FLAG_UPDATE_CURRENT);
				
		// 리소스 아이디를 가져오는 방법
		int i_push = context.getResources().getIdentifier("push", "layout", context.getPackageName());
		Log.d("otck","############# i_push : "+ i_push);

		// RemoteViews is inflated by the notification host from this package's resources, so only
		// resource IDs are passed, not views.
		RemoteViews remoteViews = new RemoteViews(getPackageName(),i_push);
		Log.d("otck","############# remoteViews : "+ remoteViews);
		
		// IDs are looked up by name at run time; a missing name gives 0.
		int i_title = getResources().getIdentifier("push_title", "id", context.getPackageName());
		int i_message = getResources().getIdentifier("push_message", "id", context.getPackageName());
		int i_time = getResources().getIdentifier("push_time", "id", context.getPackageName());

		Log.d("otck","############# i_title : "+ i_title);
		Log.d("otck","############# i_message : "+ i_message);
		Log.d("otck","############# i_time : "+ i_time);
	    
	    remoteViews.setTextViewText(i_title, title_message);
	    remoteViews.setTextViewText(i_message, message);
	    remoteViews.setTextViewText(i_time, strCurDate);
	    
	    // setContent makes remoteViews the collapsed layout; PRIORITY_MAX plus the full-screen
	    // intent request heads-up display.
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(icon) // 알림 아이콘 지정
				.setTicker(title_message)
				.setContentTitle(title_message) // 큰 제목 지정
				.setContentText(message) // 내용 지정
				.setAutoCancel(true) // 푸쉬알림을 클릭하면 자동 삭제
				.setPriority(Notification.PRIORITY_MAX) // 푸쉬알림 우선순위
				.setDefaults(Notification.DEFAULT_VIBRATE) // 푸쉬알림 진동설정
				.setFullScreenIntent(fullScreenPendingIntent, true) // Head-Up Push
				.setContentIntent(pendingIntent) // 알림을 눌렀을 때 실행할 컨텐트 인텐트 지정
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)) // 푸쉬알림 사운드설정(디폴트 사운드)
				.setContent(remoteViews);

		// 푸시 알림이 발생된 후 처리
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		// Posting again with the same noti_id replaces the earlier notification instead of adding
		// one.
		notificationManager.notify(noti_id, builder.build()); // 푸쉬번호, 빌드한 푸쉬 정보 객체

		// NEW_TASK is needed because the activity is started from a service context, not from an
		// activity.
		Intent intentPopup = new Intent(context, AlertDialogActivity.class);
		intentPopup.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intentPopup.putExtra("notiTitle", title_message);
		intentPopup.putExtra("notiMessage", message);

		startActivity(intentPopup);
	}
	
	/**
	 * Downloads the image on the calling thread and shows it in an expanded BigPictureStyle view,
	 * then opens the same popup as the other paths.
	 */
	void notificationWithBigPicture(Context context, String title_message, String message, String pushurl, String imageURL, int noti_id){

		// 불러온 이미지를 담을 비트맵 객체
		Bitmap imgBitmap = null;
		// Notification 알림 아이콘 지정
		int icon = R.drawable.candycasino;
		long when = System.currentTimeMillis();
	
		// On IOException the bitmap stays null and the notification is still posted; decodeStream
		// also returns null for data it cannot decode.
		try{
			URL url = new URL(imageURL);
			URLConnection conn = url.openConnection();    	
			conn.connect();
			
			// InputStream을 랩핑함
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());    	
			imgBitmap = BitmapFactory.decodeStream(bis);    	
			bis.close();    	    	
		} catch (IOException e) {
			e.printStackTrace(); 
		}

		Intent notificationIntent = new Intent(context, CustomUnityPlayerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// With flags 0, a matching existing PendingIntent is returned unchanged.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(icon) // 아이콘 설정
				.setTicker(title_message)
				.setContentTitle(title_message) // 제목 설정
				.setContentText(message) // 내용 설정
				.setWhen(when)
				.setAutoCancel(true); // 알림표시줄에서 사용자가 클릭을 하면 알림이 자동으로 소멸.

		// The expanded view shows the bitmap with the title and message as summary.
		NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
		style.setBigContentTitle(title_message); 
		style.setSummaryText(message);
		style.bigPicture(imgBitmap);
		builder.setStyle(style);
		builder.setContentIntent(pendingIntent);
		builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(noti_id, builder.build()); // 푸쉬번호, 빌드한 푸쉬 정보 객체

		Intent intentPopup = new Intent(context, AlertDialogActivity.class);
		intentPopup.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intentPopup.putExtra("notiTitle", title_message);
		intentPopup.putExtra("notiMessage", message);

		startActivity(intentPopup);
	}
	
	/**
	 * Fills the same collapsed push layout as generateNotification2 plus an expanded push_big
	 * layout that carries the downloaded image and time, then posts it and opens the popup.
	 */
	@SuppressLint("NewApi")
	void notificationWithBigPictureAndHeadUp(Context context, String title_message, String message, String pushurl, String imageURL, int noti_id) {

		// 불러온 이미지를 담을 비트맵 객체
		Bitmap imgBitmap = null;

		// Notification 알림 아이콘 지정
		int icon = getResources().getIdentifier("candycasino", "drawable", context.getPackageName());

		long when = System.currentTimeMillis();

		// 푸시 알림 시간 표시
		Date date = new Date(when);
		SimpleDateFormat CurDateFormat = new SimpleDateFormat("a hh:mm");
		String strCurDate = CurDateFormat.format(date);

		// Download failure leaves imgBitmap null; the rest still runs.
		try {
			URL url = new URL(imageURL);
			URLConnection conn = url.openConnection();
			conn.connect();

			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			imgBitmap = BitmapFactory.decodeStream(bis);
			bis.close();
		} catch (IOException e) {
			e.printStackTrace(); 
		}

		Intent notificationIntent = new Intent(context, CustomUnityPlayerActivity.class);
		Intent push =new Intent();
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0, push, PendingIntent.FLAG_UPDATE_CURRENT);

		// 리소스 아이디를 가져오는 방법
		int i_push = context.getResources().getIdentifier("push", "layout", context.getPackageName());
		int i_title = getResources().getIdentifier("push_title", "id", context.getPackageName());
		int i_message = getResources().getIdentifier("push_message", "id", context.getPackageName());
		int i_time = getResources().getIdentifier("push_time", "id", context.getPackageName());

		RemoteViews remoteViews = new RemoteViews(getPackageName(), i_push);
		remoteViews.setTextViewText(i_title, title_message);
		remoteViews.setTextViewText(i_message, message);
		remoteViews.setTextViewText(i_time, strCurDate);

		// Resource IDs for the expanded layout, looked up by name like the collapsed ones.
		int i_big_push = context.getResources().getIdentifier("push_big", "layout", context.getPackageName());
		int i_big_title = getResources().getIdentifier("big_push_title", "id", context.getPackageName());
		int i_big_message = getResources().getIdentifier("big_push_message", "id", context.getPackageName());
		int i_big_time = getResources().getIdentifier("big_push_time", "id", context.getPackageName());
		int i_big_image = getResources().getIdentifier("push_image", "id", context.getPackageName());		

		RemoteViews remoteViews2 = new RemoteViews(getPackageName(), i_big_push);
		remoteViews2.setTextViewText(i_big_title, title_message);
		remoteViews2.setTextViewText(i_big_message, message);
		remoteViews2.setImageViewBitmap(i_big_image, imgBitmap);
		remoteViews2.setTextViewText(i_big_time, strCurDate);
		
		// No priority is set here, so the builder's default priority applies.
		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(icon) // 아이콘 설정
				.setTicker(title_message)
				.setContentTitle(title_message) // 제목 설정
				.setContentText(message) // 내용 설정
				.setWhen(when)
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
				.setFullScreenIntent(fullScreenPendingIntent, true) // Head-Up Push
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setAutoCancel(true)
				.build();

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
		// Assigned after build, so this layout overrides any expanded view the builder produced;
		// it must happen before notify to be shown.
		notification.bigContentView = remoteViews2; // BigView 설정
		notificationManager.notify(noti_id, notification);

		Intent intentPopup = new Intent(context, AlertDialogActivity.class);
		intentPopup.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intentPopup.putExtra("notiTitle", title_message);
		intentPopup.putExtra("notiMessage", message);

		startActivity(intentPopup);
	}
	
	/**
	 * Posts a message with the push text from a new thread so the handler builds and shows the
	 * toast on its own looper thread.
	 */
	public void SET_TOAST() {
	    // Toast는 handler를 통해 표시
	    final String message = GCM_MSG;
        // The text is copied into a final local first, so a later write to GCM_MSG does not change
        // this toast.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // obtainMessage puts the text in obj, which handleMessage casts to String;
                // handleMessage never reads the what value.
                handler.sendMessage(handler.obtainMessage(0, message));
            }
        });
        thread.start();
	}
}
