/*
 * Receives push-service callbacks and turns them into game events or user-visible alerts.
 * Registration, unregistration and error callbacks are forwarded to the Unity object JavaCallTest
 * through UnitySendMessage. Incoming messages go to showMessage, which acts only when this app's
 * package is not the top activity of the front task. In that case it posts a status-bar
 * notification, then either launches showMsg if the screen is off, or shows a custom toast through
 * the handler if the screen is on. The static GCM_MSG must be set before SET_TOAST, which copies
 * it for the handler.
 */
package com.IxmeNo.Poker;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GCMIntentService extends  GCMBaseIntentService{
	/**
	 * Hands the base service the sender ID it registers with.
	 */
	public GCMIntentService(){
		super("YOUR_GCM_SENDER_ID");
	}

	@Override 
	public void onRegistered(Context context, String registrationId) { 
		// The game side receives the new registration ID through the PushRegistered method of
		// JavaCallTest.
		UnityPlayer.UnitySendMessage("JavaCallTest","PushRegistered", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) { 
		// Sends the fixed text "Unregistered" rather than the registration ID.
		UnityPlayer.UnitySendMessage("JavaCallTest","PushUnRegistered", "Unregistered");
	}

	@Override
	public void onError(Context context, String errorId) { 
		UnityPlayer.UnitySendMessage("JavaCallTest", "PushRegError", errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) { 
		showMessage(context, intent);
	}

	private void showMessage(Context context, Intent intent){
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top activity of the first running task is checked. With no task listed, the app
		// is not running.
		List < ActivityManager.RunningTaskInfo > runList = am.getRunningTasks(10);
		ComponentName name = runList.isEmpty() ? new ComponentName("", "") : runList.get(0).topActivity;
		
		String packageName = name.getPackageName();

		boolean isAppRunning = false;
		

		// contains is a substring test, so a top package such as "x.y.z.extra" also counts as
		// running when this package is "x.y.z".
		if (packageName.contains(getPackageName()) == true) {
			isAppRunning = true;
		}
		
		
		// While the app is in front, nothing is shown for the message.
		if (isAppRunning == false) {
			
			String title = intent.getStringExtra("title");
			String msg = intent.getStringExtra("message");
			String ticker = intent.getStringExtra("ticker");
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent notificationIntent = new Intent(context, CustomUnityPlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Tapping the notification opens CustomUnityPlayerActivity in a new task.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			Notification notification = new Notification();
			notification.icon = R.drawable.app_icon;
			notification.tickerText = msg;
			notification.when = System.currentTimeMillis();
			// Pattern in milliseconds: wait 500, vibrate 100, wait 500, vibrate 100.
			notification.vibrate = new long[] { 500L, 100L, 500L, 100L };

			notification.defaults |= Notification.DEFAULT_SOUND;
			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;



			// Because notify below uses the fixed ID 0, a newer push replaces the previous
			// notification instead of adding another.
			notification.setLatestEventInfo(context, title, msg, pendingIntent);

			// 노티피케이션 등록
			notificationManager.notify(0, notification);

			
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE); 
			// Screen state picks the path: off leads to the showMsg activity, which wakes the
			// device, and on leads to a toast.
			boolean isScreenOn = pm.isScreenOn();
			
			if(isScreenOn==false) {
				
			Intent wakeIntent = new Intent(context, showMsg.class);
			wakeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The extra keys "title" and "msg" must match what showMsg reads.
			wakeIntent.putExtra("title", title);
			wakeIntent.putExtra("msg",msg);

			// FLAG_UPDATE_CURRENT makes the existing PendingIntent carry this push's extras rather
			// than those of an earlier push.
			PendingIntent sender = PendingIntent.getActivity(context, 0, wakeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			// If the PendingIntent has been canceled, the exception is swallowed and no alert
			// appears.
			try {
				sender.send();
			} catch (PendingIntent.CanceledException e) {

			}
			
			
			}else{
		        // SET_TOAST hands the handler this push's text, so a later push can't change it.
		        GCM_MSG=intent.getStringExtra("message");
		        SET_TOAST();
		     

			}
			
	         
		}
		
		
		
	}
	
	/**
	 * Written by showMessage just before SET_TOAST reads it; being static, it is shared across
	 * instances.
	 */
	static String GCM_MSG = ""; 
	 
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the service, so the
	 * toast is built there rather than on SET_TOAST's worker thread.
	 */
	private Handler handler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) { 
           	
            LinearLayout ll = new LinearLayout(getApplicationContext()); 
            ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); 
             
            TextView tv = new TextView(getApplicationContext()); 
            // msg.obj holds the text that SET_TOAST passed in.
            tv.setText((String) msg.obj); 
            tv.setTextSize(15);
            tv.setTextColor(Color.BLACK); 
              tv.setPadding(5,5,5,5);
             
            ImageView image = new ImageView(ll.getContext()); 
            image.setImageResource(R.drawable.app_icon); 
            
            
             
            ll.setBackgroundResource(R.drawable.push_toast); 
            
            ll.setGravity(Gravity.CENTER);    
            
            // The icon is added first, so it sits left of the text in the default horizontal
            // layout.
            ll.addView(image); 
            ll.addView(tv); 
             
            // The empty text is never seen, because setView below replaces the toast's content
            // with the custom layout.
            Toast t = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG); 
            t.setGravity(Gravity.CENTER, 0, 0); 
            t.setView(ll); 
            
            t.show();
            
           
            
        } 
    };
    
	/**
	 * Copies GCM_MSG at call time and posts it from a new thread; handleMessage then displays it.
	 */
	public void SET_TOAST(){
        final String message = GCM_MSG;
        Thread t = new Thread(new Runnable() { 
            public void run() { 
            	// obtainMessage(0, message) stores the text in obj with what set to 0, which
            	// handleMessage does not read.
            	handler.sendMessage(handler.obtainMessage(0, message)); 
                
            } 
        }); 
         t.start(); 
         
     }

}
