/*
 * Hosts the Unity player view and exposes public methods that the game calls by name, answering
 * mostly through UnityPlayer.UnitySendMessage to the "JavaCallTest" object. Three broadcast
 * receivers and a phone-state listener keep connection type, signal value and battery level in
 * fields that GetServiceInfo later packs into one string. Picture requests run as a chain of
 * startActivityForResult calls (camera or gallery, then crop, then save), linked by request codes
 * in onActivityResult and by the shared mImageCaptureUri and callUserID fields. An in-app browser
 * overlay is built by Web_Init and then driven by the other Web_* methods, all of which post their
 * view work to the UI thread and need Web_Init to have run first. Other entry points open SMS,
 * email, dialer, external apps and link sharing, stream contacts back to Unity and register for
 * push messages.
 */
package com.IxmeNo.Baduki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.kakao.link.KakaoLink;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CustomUnityPlayerActivity extends Activity {
	/**
	 * Equal to the default what value of a new Message, so callTest's messages, which never set
	 * what, fall into this case.
	 */
	final static int TOAST_TEST = 0;

	final private String LOG_TAG = "KAKAOLINKTEST";
	
	private UnityPlayer mUnityPlayer;

	/**
	 * Unity object that gets the back-key close, the exit-button notice and JavaScript call()
	 * messages; most other callbacks hard-code the same name instead of reading this field.
	 */
	private String unityGameObjectName = "JavaCallTest";
	
	// Web관련 변수
	private WebView mWebView;
	private String mWebHost; // 게임이 연 페이지의 호스트
	/**
	 * Request code for the external browser started by initWebViewIntent; onActivityResult turns a
	 * RESULT_OK return into a WebPageClose message.
	 */
	final static int WEB_ID = 112;
	
	/**
	 * Static, so the overlay layouts outlive one activity instance; Web_Destroy nulls both, and
	 * Web_Init's cleanup nulls layout.
	 */
	private static LinearLayout layout = null;
	private ImageButton mWebExit; // Web View Exit Button
	private ImageButton mWebLogo;
	private static FrameLayout layoutf = null; 
	
	private ProgressDialog progressDialog;
	
	// 사진관련 변수
	private final static int PICK_FROM_CAMERA = 120; 
	/**
	 * Gallery pick, like a camera capture, is followed by doCrop, whose result comes back under
	 * CROP_FROM_CAMERA.
	 */
	private final static int PICK_FROM_FILE = 121; 
	private final static int CROP_FROM_CAMERA = 122;
	/**
	 * Source image for the crop step: a temp camera file set by doTakePhotoAction, or the content
	 * Uri returned by the gallery pick.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Becomes the saved file's base name, e.g. "u1" gives ongame/u1.png.
	 */
	private String callUserID;
	
	// serviceConnectType
	/* 
	 * x : 미확인
	 * WIFI : wifi
	 * 4G : wimax
	 * 3G : 3G
	*/
	private String serviceConnectName = "x";
	/**
	 * Holds WiFi dBm from the RSSI broadcast, or phone asu from the listener while not on WIFI;
	 * whichever event arrived last wins.
	 */
	private int serviceConnectRSSI = 0;
	/**
	 * Raw "level" extra as delivered, not divided by the broadcast's scale.
	 */
	private int serviceBatteryLevel = 0;
	private TelephonyManager TM;
	/**
	 * Set only when SetServiceNetworkInfo sees a mobile network; left unchanged for WiFi, WiMAX or
	 * no connection.
	 */
	private boolean bCDMA_EVDO = false;
	
	// Toast Test
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case TOAST_TEST:
            	toastTest(msg);
                break;
            }

        }
    };
	
	
    // Network Connection Broadcast
	private BroadcastReceiver myConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Recomputes serviceConnectName on every connectivity change; the returned name is
			// discarded here.
			SetServiceNetworkInfo();
		} 
	};
	
	private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_BATTERY_CHANGED is sticky, so registering in onCreate delivers the current
			// level at once; 0 is kept if the extra is missing.
			serviceBatteryLevel = intent.getIntExtra("level", 0);
		}
	};
	
	private BroadcastReceiver myWifiRssiChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Replaces any phone asu value with the WiFi signal in dBm, for example -60.
			serviceConnectRSSI = intent.getIntExtra("newRssi", 0);
		}
	};
	
	private PhoneStateListener phoneStateListner = new PhoneStateListener() 
	{
        @Override
        public void onSignalStrengthChanged(int asu) {
        	super.onSignalStrengthChanged(asu);

		    // Keeps phone signal reports from overwriting the WiFi RSSI while WiFi is the active
		    // connection.
		    if(!serviceConnectName.equals("WIFI"))
		    {
		            serviceConnectRSSI = asu;
		    }
        }
    };
    		
	@Override protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The player is created before the window flags and content view because its settings
		// decide fullscreen and the GLES mode.
		mUnityPlayer = new UnityPlayer(this);
		if (mUnityPlayer.getSettings ().getBoolean ("hide_status_bar", true))
			getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                       WindowManager.LayoutParams.FLAG_FULLSCREEN);

		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		// Settings default to GLES mode 1 when "gles_mode" is absent; init must come before
		// getView.
		mUnityPlayer.init(glesMode, trueColor8888);

		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
		
        // Each receiver registered here is unregistered in onDestroy; adding one without the other
        // makes unregisterReceiver throw or leaves a receiver behind.
        registerReceiver(myConnectReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(myBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(myWifiRssiChangeReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        TM = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // LISTEN_SIGNAL_STRENGTH feeds onSignalStrengthChanged; onDestroy switches it off with
        // LISTEN_NONE.
        TM.listen(phoneStateListner, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
	}

    @Override protected void onDestroy ()
    {
    	super.onDestroy();
		// Unity is shut down before the receivers and the listener are removed.
		mUnityPlayer.quit();
		unregisterReceiver(myConnectReceiver);
		unregisterReceiver(myBatteryReceiver);
		unregisterReceiver(myWifiRssiChangeReceiver);
		TM.listen(phoneStateListner, PhoneStateListener.LISTEN_NONE);
    }

    @Override protected void onPause()
    {
		super.onPause();
		mUnityPlayer.pause();
    }

    @Override protected void onResume()
    {
		super.onResume();
		mUnityPlayer.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) 
    {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) 
    {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back key is taken over only while the overlay WebView exists; otherwise every key goes
    	// to Unity.
    	if(mWebView != null) 
        {
        	if (keyCode == KeyEvent.KEYCODE_BACK)
	        {	
        		if(!mWebView.canGoBack())
        		{
        			//Send Unity WebPage Close
        			String strMessage = "url : close";
        			// With no history left the overlay is not removed here; Unity only gets
        			// WebPageClose, and the key is consumed.
        			UnityPlayer.UnitySendMessage(this.unityGameObjectName, "WebPageClose", strMessage);
        			
        			return true;
            	}
            	else
            	{      
            		mWebView.goBack();
            		return true;
            	}
        	}
        }      
    	// Every key not consumed above, including back when no WebView exists, is forwarded to the
    	// player.
    	return mUnityPlayer.onKeyDown(keyCode, event);
    }

    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
    	return mUnityPlayer.onKeyUp(keyCode, event);
    }
    
    // Toast Test
    public void callTest(String msg)
    {
    	// what stays at its default 0, matching TOAST_TEST, so the handler shows msg.obj as a
    	// toast.
    	Message msg2 = new Message();
	   	msg2.obj = msg;
	   	handler.sendMessage(msg2);
    }
    
    private void toastTest(Message msg)
    {	
    	String test = (String)msg.obj;
	   	Toast.makeText(getApplicationContext(), test, Toast.LENGTH_SHORT).show();
    }
    
    public void initActivity(String tagFromUnity, String messageFromUnity){
        
        // Tag "A" and message "b" become "[A]b", sent to AndroidLog.
        String showText = "["+tagFromUnity+"]"+messageFromUnity;
        
        UnityPlayer.UnitySendMessage("JavaCallTest", "AndroidLog", showText);
    }

    // 파일 선택 창
    public void GetPictureUri(String userID)
    {
    	// Stored so the later CROP_FROM_CAMERA step can name the saved PNG.
    	callUserID = userID;
    	
    	Intent intt = new Intent();
		intt.setAction(Intent.ACTION_GET_CONTENT);
		intt.setType("image/*");
		// The chooser's result arrives in onActivityResult with PICK_FROM_FILE and the picked Uri
		// in its data.
		startActivityForResult(Intent.createChooser(intt, "Complete action using"), PICK_FROM_FILE);
    }

    // uri -> file path
    public String getRealPathFromURI(Uri contentUri) 
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to the activity's lifecycle; the first row's file path
        // column is returned.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent intt)
    {
    	super.onActivityResult(reqCode, resultCode, intt);
    	// Any result other than RESULT_OK, such as a cancel, is ignored and no message reaches
    	// Unity.
    	if (resultCode == RESULT_OK)
    	{
    		switch(reqCode)
    		{
	    		case WEB_ID:
	    			// Send Unity WebView Close
        			String strMessage = "url : ...";
        			UnityPlayer.UnitySendMessage("JavaCallTest", "WebPageClose", strMessage);
	    			
	    			break;
				// The camera has already written to mImageCaptureUri, set in doTakePhotoAction, so
				// cropping can start from it.
				case PICK_FROM_CAMERA:    				
					doCrop();
					break;
				case PICK_FROM_FILE:
					
					// The gallery result replaces mImageCaptureUri, so the temp-file cleanup after
					// cropping skips this picture.
					mImageCaptureUri = intt.getData();
					doCrop();

					break;
					
				case CROP_FROM_CAMERA:
					// For external storage root R and user "u1", the target is R/ongame/u1.png.
					String dirPath = Environment.getExternalStorageDirectory() + "/ongame";
					String fullPathfname = Environment.getExternalStorageDirectory() + "/ongame/" + callUserID + ".png";
					
					File workDir = new File(dirPath);
					
					// SD카드에 저장
					if (!workDir.exists()) 
					{
						// Work Directory가 없는경우 생성함
						if (!workDir.mkdirs()) 
						{
							// If the folder cannot be created the file goes straight into R, e.g.
							// R/u1.png.
							fullPathfname = Environment.getExternalStorageDirectory() + "/" + callUserID + ".png";
						}
					}
					
					
					File Fsd = new File(fullPathfname);
					// An old picture for the same user is removed before writing the new one.
					if (Fsd.exists()) 
						Fsd.delete();

					// crop된 이미지
					final Bundle extras = intt.getExtras();
					if(extras != null)
					{
						// The crop activity returns a small bitmap in "data" because doCrop
						// requested return-data.
						Bitmap photo = extras.getParcelable("data");
						saveToFile(photo, fullPathfname);
					}
					
					// 카메라가 찍은 임시 파일 삭제 (고른 사진은 그대로 둔다)
					File f = new File(mImageCaptureUri.getPath());
					// Only files with the camera temp prefix are deleted, so a picked gallery
					// image is left alone.
					if (f.exists() && f.getName().startsWith("tmp_contact_")) f.delete();
					
					//선택한 사진 파일을 저장후 unity에 전송함
					UnityPlayer.UnitySendMessage("JavaCallTest", "SetPicturePath", "Crop Image :"+fullPathfname);
					break;
    		}
    	}
    }
    
    private void saveToFile(Bitmap bm, String fullPathfname)
    {
		try {						
			// Any exception while opening or writing is caught and ignored, and the caller still
			// reports the path.
			FileOutputStream fos = new FileOutputStream(fullPathfname);
			if (fos != null) 
			{
				// PNG is lossless, so the quality value 100 has no effect on the output.
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			}
		} 
		catch (Exception e) {}
    }
    
    // 이미지 자르기
    private void doCrop() 
    {		
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");
		
		// Lists every activity that answers the crop action so the first one can be chosen
		// explicitly.
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

		int size = list.size();
		if (size == 0) 
		{    
            // Without a crop activity the chain stops here and Unity gets no picture message.
            Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();		    
		    return;
		} 
		else 
		{
			intent.setData(mImageCaptureUri);

			// Requests a 170 by 170 pixel result with a 1:1 aspect ratio.
			intent.putExtra("outputX", 170); // crop된 이미지의 너비
			intent.putExtra("outputY", 170); // crop된 이미지의 높이
			intent.putExtra("aspectX", 1); // crop된 이미지 X Ratio
			intent.putExtra("aspectY", 1); // crop된 이미지 Y Ratio
			intent.putExtra("scale", true);
			// 이미지 데이터 받기 
			intent.putExtra("return-data", true); 

			Intent i = new Intent(intent);
			ResolveInfo res	= list.get(0);					
			// Targets the first match directly so no chooser dialog appears.
			i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			
			startActivityForResult(i, CROP_FROM_CAMERA);
		}
	}
    
    public void doTakePhotoAction(String userID) // 카메라 호출
    {
    	callUserID = userID;
    	
		Intent intt = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);                     
		// The file name carries the current time in milliseconds; its "tmp_contact_" prefix is
		// what the crop cleanup checks.
		mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp_contact_" 
				+ String.valueOf(System.currentTimeMillis()) + ".jpg"));                    

		intt.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri); 
		intt.putExtra("return-data", true);
		// The result comes back as PICK_FROM_CAMERA, which goes straight on to doCrop.
		startActivityForResult(intt, PICK_FROM_CAMERA);
		
		// 카메라 캡쳐한 이미지를 Crop한 데이터를 받는 기능으로 app내에서 모든 스펙을 설정함
    }
    
    public void doCropPhoto(String crop_url)
    {
    }
        
    /**
     * Collects the value after each "#D:" tag up to the next '#'. For "#D:a#D:b#B:hi" it counts
     * two tags, fills "a" then "b", and returns at the '#' of "#B:" once both slots are used.
     * Returns null for null, for input shorter than 3, or when there is no "#D:".
     */
    private String[] GetOptionDatas(String msg)
    {
    	String[] opStr = null;
    	if((msg != null) && (msg.length() >= 3))
    	{
    		int count = 0;
    		
    		for(int i = 0; i < msg.length(); i++)
    		{
    			// First pass only counts "#D:" markers to size the array.
    			if((msg.charAt(i) == ':') && (i >= 2) && (msg.charAt(i-1) == 'D') && (msg.charAt(i-2) == '#'))
    				count++;
    		}
    		
    		if(count == 0) return opStr;
    		opStr = new String[count];
    		
    		boolean bCheckIn = false;
    		boolean bStartRead = false;
    		int arrayIndex = 0;
    		int length = msg.length();
    		
    		opStr[arrayIndex] = "";

    		for(int i = 0; i < length; i++)
    		{
    			if(msg.charAt(i) == '#') // 들어가는 것을 표시
    			{
    				bCheckIn = false;
    				
    				// A '#' after a value ends it and moves to the next slot; reaching count ends
    				// the parse early.
    				if(bStartRead == true)
    				{
    					arrayIndex++;
    					if(arrayIndex >= count) return opStr;
    					opStr[arrayIndex] = "";
    				}
    				
    				bStartRead = false;
    				
    				// A tag only starts reading if it is "#D:" and at least one character follows
    				// the colon.
    				if(((i + 3) < length) && (msg.charAt(i+1) == 'D') && (msg.charAt(i+2) == ':'))
    				{
    					bCheckIn = true;
    				}
    			}
    			else if((msg.charAt(i) == ':') && (i >= 2) && (msg.charAt(i-2) == '#'))
    			{
    				// The colon of a non-D tag such as "#B:" leaves bStartRead off, so that tag's
    				// text is skipped.
    				if(bCheckIn == true)
    					bStartRead = true;
    			}
    			else if(bStartRead == true)
    			{
    				opStr[arrayIndex] += msg.charAt(i);
    			}
    		}    		
    	}
    	
    	return opStr;
    }
    
    /**
     * Returns the text after the first "#S:" up to the next '#', or "" if there is no such tag or
     * the input is 3 characters or shorter.
     */
    private String GetOptionSubject(String msg)
    {
    	String opStr = "";
    	if((msg != null) && (msg.length() > 3))
    	{
    		boolean checkFlag = false;
    		for(int i = 1; i < msg.length(); i++)
    		{
    			if(msg.charAt(i) == '#')
    			{
    				if(checkFlag == true) return opStr;    		
    				checkFlag = false;
    			}
    		
    			// Appending comes before the tag test, so the colon that turns checkFlag on is
    			// itself never copied.
    			if(checkFlag == true) opStr += msg.charAt(i);
    			if((msg.charAt(i) == ':') && (i >= 2) && (msg.charAt(i-1) == 'S') && (msg.charAt(i-2) == '#'))
    				checkFlag = true;
    		}
    	}
    	
    	return opStr;
    }
    
    /**
     * Works like GetOptionSubject but for "#B:"; for "#D:a#B:hi" it returns "hi", and a '#' inside
     * the body cuts it off there.
     */
    private String GetOptionBodyMessage(String msg)
    {
    	String opStr = "";
    	if((msg != null) && (msg.length() > 3))
    	{
    		boolean checkFlag = false;
    		for(int i = 1; i < msg.length(); i++)
    		{
    			if(msg.charAt(i) == '#')
    			{
    				// The first '#' after the body starts ends the text, so a body cannot hold
    				// '#'.
    				if(checkFlag == true) return opStr;
    				checkFlag = false;
    			}
    		
    			if(checkFlag == true) opStr += msg.charAt(i);
    			if((msg.charAt(i) == ':') && (i >= 2) && (msg.charAt(i-1) == 'B') && (msg.charAt(i-2) == '#'))
    				checkFlag = true;
    		}
    	}
    	
    	return opStr;
    }
    
    // To, Body,
    // #D:phone_number1#D:phone_number2...#B:....
    public void runSMS(String msg)
    {
        // sms 메시지 받는 폰번호 이메일(콤마로 구분해야함) 리스트..
        // body에 데이터 몇바이트까지 넣을 수 있는지는 수정해봐야함...
        String[] toNums = GetOptionDatas(msg);
        String szData = "";
        
        if(toNums != null)
        {
	        for(int i = 0; i < toNums.length; i++)
	        {
	        	// Joins numbers with commas, e.g. ["a","b"] gives "smsto:a,b"; with no "#D:" the
	        	// address is empty.
	        	if(i == 0) szData = toNums[i];
	        	else szData = szData + "," + toNums[i];
	        }
        }
        
        // To
        Uri uri = Uri.parse("smsto:" + szData);
        Intent sendIT = new Intent(Intent.ACTION_SENDTO, uri);
    	try
    	{
    		// SENDTO only opens the messaging app with the body filled in; the user still sends
    		// it.
    		sendIT.putExtra("sms_body", GetOptionBodyMessage(msg));
    		// call sms app
    		startActivity(sendIT);
    	}
    	catch (Exception e) 
    	{
    		// Unity is told only when no app can handle the intent or startActivity otherwise
    		// throws.
    		UnityPlayer.UnitySendMessage("JavaCallTest", "RunError", "SMS");
    	}
        
    }
    
    // email app or gmail
    // To, Body
    public void runEMAIL(String msg)
    {
        // email 받는 사람 이메일주소 리스트.. 아래에서 toEmails라는 String array에 넣어주세요.
        // body에 데이터 몇바이트까지 넣을 수 있는지는 수정해봐야함...
        String[] toEmails = GetOptionDatas(msg);
 
        Intent it = new Intent(Intent.ACTION_SEND);
    	try
    	{
	        // EXTRA_EMAIL takes a String array; it is null when msg has no "#D:" tag.
	        it.putExtra(Intent.EXTRA_EMAIL, toEmails);
	        it.putExtra(Intent.EXTRA_TEXT, GetOptionBodyMessage(msg));
	        it.setType("text/plain");
	        // call email app or gmail
	        startActivity(Intent.createChooser(it, "Choose Email Client"));

    	}
    	catch (Exception e) 
    	{
    		UnityPlayer.UnitySendMessage("JavaCallTest", "RunError", "EMAIL");
    	}
    }
    
    // phone_number
    public void runCALLING(String msg)
    {
    	try
    	{
            if(msg != null)
            {    	
	            // ACTION_DIAL opens the dialer with the number filled in but does not place the
	            // call; a null msg does nothing.
	            Uri uri = Uri.parse("tel:" + msg);
	            Intent it = new Intent(Intent.ACTION_DIAL, uri);
	            startActivity(it);
            }
    	}
    	catch (Exception e) 
    	{
    		UnityPlayer.UnitySendMessage("JavaCallTest", "RunError", "CALL");
    	}
    }

    // 쿠키 리셋
    public void cookieReset(String msg)
    {
		// Clears cookies for every WebView in the app; msg is not used.
		CookieManager.getInstance().removeAllCookie();
    }    
    
    // Open WebView Activity 
    public void openWeb(String url)
	{			
		initWebViewIntent(url);
	}
    
    // Open WebView Client 
    public void openWebClient(String url)
	{			
		initWebView(url);
	}
    
    // Web Destroy
    public void CloseWeb(String msg)
    {    	
    	Web_Destroy();
    }
    
    // Web ShowWeb
    public void ShowWeb(String msg)
    {    	
    	// Only the exact string "on" shows the overlay; anything else, including null, hides it.
    	if ("on".equals(msg)) Web_SetVisibility(true);
    	else Web_SetVisibility(false);
    }
    
    // Inner Web View Activity
    public void initWebViewIntent(String url)
	{		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The browser's return is handled by onActivityResult under WEB_ID.
		startActivityForResult(intent, WEB_ID);
	}
    
    // ComponentName app activity launch
    private void launchComponent(String packageName, String name)
	{
		Intent launch_intent = new Intent(Intent.ACTION_MAIN);
		launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
	    launch_intent.setComponent(new ComponentName(packageName, name));			    
	    // NEW_TASK starts the other app in its own task instead of on top of this one.
	    launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(launch_intent);
	}
	
    // Check Run Application
	public void startApplication(String application_name)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Lists all launcher activities on the device to look for one whose package matches.
		List<ResolveInfo> resolveinfo_list = getPackageManager().queryIntentActivities(intent, 0);
		for(ResolveInfo info:resolveinfo_list)
		{
			// Package names are compared ignoring case; the first match found is launched.
			if(info.activityInfo.packageName.equalsIgnoreCase(application_name))
			{
				// "Y" is sent before the launch is tried, so a launch failure still reports
				// success.
				UnityPlayer.UnitySendMessage("JavaCallTest", "callAppOpenResult", "Y");
				launchComponent(info.activityInfo.packageName, info.activityInfo.name);
				return;
			}
		}
		UnityPlayer.UnitySendMessage("JavaCallTest", "callAppOpenResult", "N");
	}
	
	// Custom Web View
	public void initWebView(String _url)
	{
		// All three calls post to the UI thread in this order, so the view exists before the URL
		// load and the show.
		Web_Init("JavaCallTest");
		Web_LoadURL(_url);
		Web_SetVisibility(true);
	}
	
	/**
	 * Object exposed to page JavaScript as "Unity"; each method forwards its string to a Unity
	 * object.
	 */
	class WebViewPluginInterface
	{
		private String mGameObject;
		
		public WebViewPluginInterface(String gameObject)
		{
			mGameObject = gameObject;
		}
		
		@JavascriptInterface
		public void call(String message)
		{
			// Addresses the activity's unityGameObjectName field, not the mGameObject given to the
			// constructor.
			UnityPlayer.UnitySendMessage(unityGameObjectName, "CallFromJS", message);
		}

		@JavascriptInterface
		public void callAppOpenResult(String result)
		{
			UnityPlayer.UnitySendMessage(mGameObject, "callAppOpenResult", result);
		}
		
		@JavascriptInterface
		public void close(String message)
		{
			UnityPlayer.UnitySendMessage(mGameObject, "callCloseFromWeb", message);
		}
	}
	
	private void Web_Init(final String gameObject)
	{
		// Uses Unity's current activity both as the UI thread and as the context for the new
		// views.
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A second Web_Init first removes and destroys the previous overlay so only one
				// exists at a time.
				if (mWebView != null)
				{
					layoutf.removeView(mWebExit);
					layoutf.removeView(mWebLogo);
					layout.removeView(mWebView);
					((ViewGroup) layout.getParent()).removeView(layout);
					mWebView.destroy();
					mWebView = null;
					layout = null;
				}
				
				mWebView = new WebView(activity);
				
				// Starts hidden; Web_SetVisibility(true) makes it appear.
				mWebView.setVisibility(View.GONE);
				mWebView.setFocusable(true);
				mWebView.setFocusableInTouchMode(true);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setSupportMultipleWindows(true);
				mWebView.setWebChromeClient(new WebChromeClient()
				{
					@Override
					public boolean onJsAlert(WebView view, String url,
						String message, final JsResult result)
					{
						// Shows page alerts as a dialog that can only close through OK, which
						// calls confirm so the page's script goes on.
						new AlertDialog.Builder(activity)
							.setTitle("")
							.setMessage(message)
							.setPositiveButton(android.R.string.ok,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog,
															int which)
										{
											result.confirm();
										}
									})
							.setCancelable(false)
							.create()
							.show();
						
						// Returning true tells the WebView the alert is handled, so it shows no
						// default dialog.
						return true;
					};
				});
				
				mWebExit = new ImageButton(activity);
				mWebLogo = new ImageButton(activity);
				mWebExit.setImageResource(R.drawable.ibexit);
				mWebExit.setBackgroundDrawable(null);			
				mWebExit.setAdjustViewBounds(true);

				mWebLogo.setImageResource(R.drawable.z_game_logo);	
				mWebLogo.setBackgroundDrawable(null);
				mWebLogo.setAdjustViewBounds(true);
				
				// 종료 버튼을 누르면 webview 종료를 unity에 알린다.
				mWebExit.setOnClickListener(new View.OnClickListener()
				{
			        public void onClick(View v)
			        {
			        	// Clears any loading spinner, since closing may happen mid-load and
			        	// onPageFinished may never come.
			        	if ( progressDialog != null && progressDialog.isShowing())
			        	{
			        		progressDialog.dismiss();
			        		progressDialog = null;
			        	}
			        	
	    	        	String strMessage = "X";
	    	        	// The button only sends "X" to Unity; the overlay stays until CloseWeb or
	    	        	// Web_Destroy runs.
	    	        	UnityPlayer.UnitySendMessage(unityGameObjectName, "callCloseFromWeb", strMessage);  
			        }
			    });
				
				if (layout == null)
				{
					layout = new LinearLayout(activity);
					layout.setOrientation(LinearLayout.VERTICAL);
					// Padding is 30 pixels per side, not density-scaled.
					layout.setPadding(30, 30, 30, 30);
					
					layoutf = new FrameLayout(activity);
					
					// The overlay is laid over the Unity view, filling the window.
					activity.addContentView(layout, new ViewGroup.LayoutParams(
					        ViewGroup.LayoutParams.MATCH_PARENT, 
					        ViewGroup.LayoutParams.MATCH_PARENT));
					
			        layout.setFocusable(true); 
			        layout.setFocusableInTouchMode(true); 
				}
				
				// 최상단에 출력될 Layout(버튼 및 로고)
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// Bar height is a tenth of the screen height, e.g. 1280 pixels gives 128.
				int Height = display.getHeight() / 10;
				
				layoutf.setBackgroundResource(R.drawable.webview_bar); 	
				layoutf.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Height));

			    FrameLayout.LayoutParams bLogoParams = new FrameLayout.LayoutParams(
	        			FrameLayout.LayoutParams.WRAP_CONTENT,
	        			FrameLayout.LayoutParams.WRAP_CONTENT);
	        	// Inside the FrameLayout the logo sits on the left and the exit button on the
	        	// right.
	        	bLogoParams.gravity = Gravity.LEFT;
	        	bLogoParams.setMargins(0,0,0,0);
	        	layoutf.addView(mWebLogo, bLogoParams);
			    
	        	
			    FrameLayout.LayoutParams bExitParams = new FrameLayout.LayoutParams(
	        			FrameLayout.LayoutParams.WRAP_CONTENT,
	        			FrameLayout.LayoutParams.WRAP_CONTENT);
	        	
	        	bExitParams.gravity = Gravity.RIGHT;
	        	layoutf.addView(mWebExit, bExitParams);
	        	
				// Layout에 Top Layout, WebView Layout 설정
				layout.addView(layoutf);				
				// The bar goes first, so the vertical layout puts it above the page.
				layout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT , ViewGroup.LayoutParams.MATCH_PARENT, 0));				
				
				// Layout Action 할당 및 설정
				mWebView.setWebViewClient(new HelloWebViewClient());				
				// Page scripts reach the bridge as window.Unity, e.g. Unity.call("x").
				mWebView.addJavascriptInterface(new WebViewPluginInterface(gameObject), "Unity");
				WebSettings webSettings = mWebView.getSettings();
				webSettings.setBuiltInZoomControls(true);
				webSettings.setSupportZoom(true);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setPluginsEnabled(true);
			}
		});
	}
	
	/**
	 * Shows a spinner while pages load and decides which links stay in the overlay.
	 */
	private class HelloWebViewClient extends WebViewClient
	{ 
		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon)
		{
			// 로딩이 시작할때 progressDialog 생성함
			if (progressDialog == null)
			{
				// Only one dialog is created at a time; later page starts reuse it while
				// progressDialog is non-null.
				Activity activity = UnityPlayer.currentActivity;
				progressDialog = new ProgressDialog(activity);
		        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        progressDialog.setMessage("Page Loading...");
		        
		        progressDialog.show();
			}
			
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			// 주소가 모두 로딩이 완료된 경우 progress bar를 삭제
			if ( progressDialog != null && progressDialog.isShowing())
			{
				// Nulling the field lets the next page start make a fresh dialog.
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// url에 rtsp가 포함되거나 게임이 연 페이지와 호스트가 다른 경우 외부 app으로 실행, 그외의 경우 webview에서 처리
			if(url.contains("rtsp") || !TextUtils.equals(Uri.parse(url).getHost(), mWebHost))
			{
				// Links whose host differs from mWebHost, or whose URL contains "rtsp", go to
				// whichever app handles ACTION_VIEW.
				Uri uri = Uri.parse(url);
	            Intent intt = new Intent(Intent.ACTION_VIEW, uri);
	            startActivity(intt);
			}
			else
			{
				// Same-host links load inside the overlay, keeping back-key history for onKeyDown.
				view.loadUrl(url);
			}
		    
			// true in both branches means the WebView never loads the URL on its own.
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// 로딩이 실패한경우 
			if ( progressDialog != null && progressDialog.isShowing())
			{
				// A failed load also clears the spinner, which onPageFinished alone might not do.
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	/**
	 * Takes the whole overlay down on the UI thread; with no WebView it does nothing, so repeated
	 * calls are harmless.
	 */
	public void Web_Destroy()
	{		
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (mWebView != null)
				{
					// webview가 나올때 생성된 모든 view를 삭제
					layoutf.removeAllViews();
					// Bar and page are detached before the outer layout leaves the window, then
					// the WebView is destroyed.
					layout.removeView(layoutf);
					layout.removeView(mWebView);
					((ViewGroup) layout.getParent()).removeView(layout);
					mWebView.destroy();
					
					mWebView = null;
					layout = null;
					
					// Every view field is nulled, so the other Web_* methods, apart from Web_Init,
					// must not run until a new Web_Init.
					mWebExit = null;
					mWebLogo = null;
					layoutf = null;
				}
			}
		});
	}
	
	public void Web_LoadURL(final String url)
	{
		// The host is stored on the calling thread before the load is posted, so link filtering
		// uses the page that was asked for.
		mWebHost = Uri.parse(url).getHost();
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// mWebView must already exist; Web_Init has to run first.
				mWebView.loadUrl(url);
			}
		});
		
	}
	
	public void Web_EvaluateJS(final String js)
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Runs the script in the current page by loading a "javascript:" URL.
				mWebView.loadUrl("javascript:" + js);
			}
		});
		
	}
		
	public void Web_SetMargins(int left, int top, int right, int bottom)
	{		
		// Margins are applied to a full-size params object with weight 0, replacing the WebView's
		// earlier layout params.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0);
		params.setMargins(left, top, right, bottom);
		
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				mWebView.setLayoutParams(params);
			}
		});
	}
		
	public void Web_SetVisibility(final boolean visibility)
	{
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Shows or hides the page, logo, bar and exit button together; the exit button is
				// also disabled while hidden.
				if (visibility == true)
				{
					mWebView.setVisibility(View.VISIBLE);	
					// Focus goes to the WebView so it gets keys and text input.
					layout.requestFocus();
					mWebView.requestFocus();
					
					mWebExit.setVisibility(View.VISIBLE);
					mWebExit.setEnabled(true);
					mWebLogo.setVisibility(View.VISIBLE);
					layoutf.setVisibility(View.VISIBLE);
				}
				else
				{
					mWebView.setVisibility(View.GONE);
					mWebExit.setVisibility(View.GONE);
					mWebExit.setEnabled(false);
					mWebLogo.setVisibility(View.GONE);
					layoutf.setVisibility(View.GONE);
				}
			}
		});
		
	}		
	
	//모든 연락처 정보 얻기 (mobile)
	public void GetContactDatas(String callbackFuncName)
	{		
		String szValue;
		String[] projection = new String[] 
        {
			ContactsContract.Data.CONTACT_ID,
			ContactsContract.Data.DISPLAY_NAME,
			ContactsContract.Data.PHOTO_ID,
			ContactsContract.Data.MIMETYPE,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.NUMBER
        };
		
		// Reads one row per phone number or email, ordered by display name and then row id.
		Cursor cursorContact = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, 
				ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' or " +
				ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", 
				null, ContactsContract.Data.DISPLAY_NAME + "," + ContactsContract.Data._ID + " COLLATE LOCALIZED ASC");
						
		// An empty result leaves the cursor after the last row, so the loop does not run.
		cursorContact.moveToFirst();
    	
		while(!cursorContact.isAfterLast())
		{	        
			// Each row is sent on its own, so a contact with two numbers gives two messages, e.g.
			// "#N:Name#P:0101234".
			szValue = "#N:" + cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
		    
			String mimeType = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Data.MIMETYPE));
			// A phone row adds "#P:" only if its TYPE column is non-null.
			if(mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) && (cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) != null))
			{
				szValue += "#P:" + cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			}
			if(mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
			{
				// Email.DATA and Phone.NUMBER name the same generic data column, so the projection
				// also covers the email address.
				String value = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				if(value != null)
				{
					szValue += "#E:" + value;
				}
			}

			// A row whose string is just "#N:", with no name and nothing appended, is not sent.
			if(szValue.length() > 3)
			{
				UnityPlayer.UnitySendMessage("JavaCallTest", callbackFuncName, szValue);
			}
			
			cursorContact.moveToNext();
        }
		
		cursorContact.close();
	}
	
	public void registGCM(String msg)
	{
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);

		// 등록 ID 확인하기
		String regId = GCMRegistrar.getRegistrationId(this);
		// An empty stored id starts registration; the new id is not reported from this method.
		if ("".equals(regId))
		{
			// 레지스트레이션 받기
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		} 
		else
		{
			// An existing id goes straight to Unity as PushRegistered.
			UnityPlayer.UnitySendMessage("JavaCallTest", "PushRegistered", regId);
		}
	}
	
	public void unregistGCM(String msg)
	{
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		// The device and manifest checks run before unregistering, as in registGCM.
		GCMRegistrar.unregister(this);
	}
	
	// 서비스 연결정보 얻기 (ServiceType, RSSI, Battery)
	public void GetServiceInfo(String eventFunc)
	{
		// Sends "type/signal/battery", e.g. "WIFI/-60/80" or "3G/12/75"; "x/0/0" before any update
		// arrives.
		String info = serviceConnectName + "/";
		info = info + Integer.toString(serviceConnectRSSI) + "/";
		info = info + Integer.toString(serviceBatteryLevel);
		
		UnityPlayer.UnitySendMessage("JavaCallTest", eventFunc, info);
	}
	
	/**
	 * Maps the active network to "WIFI", "3G", "4G" or "x", stores it in serviceConnectName and
	 * returns it.
	 */
	private String SetServiceNetworkInfo()
	{
		String name = "x";
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
         
    	// null 값 검사 (cm에 아무것도 없을 경우 null값)
    	if(cm != null && cm.getActiveNetworkInfo() != null)
    	{    
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            switch (activeNetwork.getType()) 
            {
            	// Wi-Fi 연결
            	case ConnectivityManager.TYPE_WIFI:
            		name = "WIFI";
            		break;
            	
            	// Mobile Network 연결
            	case ConnectivityManager.TYPE_MOBILE:
            	case ConnectivityManager.TYPE_MOBILE_DUN:
            	case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
            		{
            			// Every mobile type and subtype, LTE included, is reported as "3G"; only
            			// the EVDO flag tells subtypes apart.
            			name = "3G";
                		
            			int netSubType = activeNetwork.getSubtype();
            			if( (netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0) || (netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A))
            			{
	           				bCDMA_EVDO = true;
            			}
            			else
            			{
            				bCDMA_EVDO = false;
            			}
            		}
            		break;
 
            	// 4G접속
            	case ConnectivityManager.TYPE_WIMAX:
                    // Only WiMAX is labelled "4G"; other types such as Ethernet fall to default
                    // and stay "x".
                    name = "4G";
                    break;
                default:
                	break;
            }
        }
        
    	// Stored even when "x", so a lost connection resets the label that GetServiceInfo reports.
    	serviceConnectName = name;
        
		return name;
    }
	
	// 카카오링크 : 외부에서 연동시 package명이 다른 조건.. 윈도우 SDK 키해쉬를 정상적으로 받는지 확인 및 kakaotalk에 등록 확인.
	public void SendUrlLink_U(final String strUrl, final String strMessage, final String android_installUrl, final String ios_installUrl)
	{	
		final KakaoLink kakaoLink = KakaoLink.getLink(UnityPlayer.currentActivity);
		
		// Without an app for the link intent it only logs and returns, so Unity gets no callback.
		if (!kakaoLink.isAvailableIntent())
		{
			Log.d(LOG_TAG, "Not installed KakoTalk");
	        return;
		}
		
		// Builds the metadata and opens the link app on the UI thread.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{				
				try 
				{
					ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();

					// android
					Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
					metaInfoAndroid.put("os", "android");
					metaInfoAndroid.put("devicetype", "phone");
					metaInfoAndroid.put("installurl", android_installUrl);
					// The install URL is also given as the execute URL for each platform.
					metaInfoAndroid.put("executeurl", android_installUrl);
					metaInfoArray.add(metaInfoAndroid);

					// ios
					if (ios_installUrl != null && ios_installUrl.length() > 0)
					{
						Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
						metaInfoIOS.put("os", "ios");
						metaInfoIOS.put("devicetype", "phone");
						metaInfoIOS.put("installurl", ios_installUrl);
						metaInfoIOS.put("executeurl", ios_installUrl);
						metaInfoArray.add(metaInfoIOS);
					}

					// Sends this app's package and version name along with the link text and the
					// metadata list.
					kakaoLink.openKakaoAppLink(UnityPlayer.currentActivity, strUrl, strMessage,
										getPackageName(),
										getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
											"candy game", "UTF-8", metaInfoArray);

				} 
				catch (PackageManager.NameNotFoundException e) 
				{
					// getPackageInfo on this app's own package is the only checked failure; it is
					// just printed.
					e.printStackTrace();
				}
			}
		});
   }
}
