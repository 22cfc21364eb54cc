/*
 * Runs the Unity player as this activity's content and gives Unity script named public methods
 * that reach Android features: picking or capturing an image and cropping it, SMS, email and dial
 * intents, launching other apps, an embedded WebView overlay, push registration, contact export
 * and device status. Results go back to Unity asynchronously through UnityPlayer.UnitySendMessage,
 * because many operations finish later in onActivityResult, a WebView callback or a UI-thread
 * runnable. Receivers and a phone-state listener registered in onCreate keep connection type,
 * signal strength and battery level in fields, and GetServiceInfo reports them on request. The
 * WebView methods share the static layout fields and need Web_Init, through initWebView, before a
 * page is loaded, shown or scripted.
 */
package com.IxmeNo.Poker;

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
import android.graphics.Bitmap.CompressFormat;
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
	private final String LOG_TAG = "KAKAOLINKTEST";
	
	private UnityPlayer mUnityPlayer;
	
	/**
	 * Target object for some messages to Unity. Many other calls pass the literal "JavaCallTest"
	 * directly, so changing this field does not redirect them.
	 */
	private String unityGameObjectName = "JavaCallTest"; // 유니티에서 구분할 이름.
	/**
	 * Written only by SetServiceNetworkInfo on each connectivity broadcast. It stays "x" until the
	 * first broadcast, or when the active network type is not one of the handled cases.
	 */
	private String serviceConnectName = "x"; // 3G, WIFI, 4G, x(UNKNOWN)
	/**
	 * Holds whichever value arrived last: the Wi-Fi RSSI in dBm from the RSSI broadcast, or the
	 * signal ASU from the phone listener when not on Wi-Fi.
	 */
	private int serviceConnectRSSI = 0;
	/**
	 * Raw "level" extra of the battery broadcast, not divided by its scale. It is 0 until a
	 * broadcast arrives.
	 */
	private int serviceBatteryLevel = 0;
	/**
	 * Set true for EVDO rev 0 and rev A mobile subtypes and false for other mobile subtypes.
	 * Non-mobile networks leave it unchanged.
	 */
	private boolean bCDMA_EVDO = false; // 3세대 중 EVDO 여부를 확인하기 위한 변수.
	
	static final int TOAST_TEST = 0; // 핸들러 테스트 이벤트 설정값

	/**
	 * Created while the activity is constructed, so it dispatches on the main thread. callTest can
	 * therefore post from any thread and the toast still shows on the UI thread. Only TOAST_TEST
	 * is handled, and any other what value is ignored.
	 */
	private Handler handler = new Handler() { // 핸들러 내용 설정
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case TOAST_TEST: toastTest(msg); break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme and window feature are set before setContentView, because requesting a window
		// feature after content is set throws.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mUnityPlayer = new UnityPlayer(this);
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// GLES mode comes from the player settings, with a default of 1. init must run before
		// getView supplies the view that becomes the content.
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
		
		View playerView = mUnityPlayer.getView();
		setContentView(playerView);
		playerView.requestFocus();
		
		// 브로드 캐스트 리시버 등록
		registerReceiver(this.myConnectReceiver, 
				new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION));
		registerReceiver(this.myBatteryReceiver, 
				new IntentFilter (Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(this.myWifiRssiChangeReceiver, 
				new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		
		// TM is assigned here rather than at declaration because system services need the context
		// attached before onCreate. onDestroy uses the same instance to stop listening.
		TM = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		TM.listen(phoneStateListner, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
	}
	
    @Override protected void onDestroy ()
    {
        super.onDestroy ();
        mUnityPlayer.quit ();
        unregisterReceiver(myConnectReceiver);
        unregisterReceiver(myBatteryReceiver);
        unregisterReceiver(myWifiRssiChangeReceiver);
        // LISTEN_NONE detaches the listener so no signal callbacks reach a destroyed activity.
        TM.listen(phoneStateListner, PhoneStateListener.LISTEN_NONE);
    }
 
    @Override protected void onPause ()
    {
        super.onPause ();
        mUnityPlayer.pause ();
    }
 
    @Override protected void onResume ()
    {
        super.onResume ();
        mUnityPlayer.resume ();
    }
 
    @Override public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged (newConfig);
        mUnityPlayer.configurationChanged (newConfig);
    }
 
    @Override public void onWindowFocusChanged (boolean hasFocus)
    {
        super.onWindowFocusChanged (hasFocus);
        mUnityPlayer.windowFocusChanged (hasFocus);
    }
 
    @Override public boolean onKeyDown (int keyCode, KeyEvent event)
    {
    	// While a WebView exists, Back first walks the page history. On the first page it only
    	// sends WebPageClose to Unity, and the view stays until CloseWeb or Web_Destroy runs. Both
    	// paths consume the key, so Unity never sees Back while the WebView exists.
    	if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK) {
 			if (!mWebView.canGoBack()) {
				UnityPlayer.UnitySendMessage(unityGameObjectName, "WebPageClose", "url : close");					
				return true;
 			}
 			mWebView.goBack();
 			return true;
    	}
        // Without a WebView, every key is passed to Unity.
        return mUnityPlayer.onKeyDown (keyCode, event);
    }
 
    @Override public boolean onKeyUp (int keyCode, KeyEvent event)
    {
    	return mUnityPlayer.onKeyUp (keyCode, event);
    }

	/**
	 * A new Message leaves what at 0, which equals TOAST_TEST, so the handler routes it to
	 * toastTest.
	 */
	public void callTest(String message) { // 메세지 보내는 함수
	    Message msg = new Message();

	    msg.obj = message;
		handler.sendMessage(msg);
	}

	private void toastTest(Message msg) {
	    String strMsg = (String)msg.obj;
		// The application context lets the toast outlive a paused activity window.
		Toast.makeText(getApplicationContext(), strMsg,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Request code for the external browser opened by initWebViewIntent. onActivityResult matches
	 * it with the picture codes below, so all four values must stay distinct.
	 */
	static final int WEB_ID = 112;
	
	private ImageButton mWebExit;
	private ImageButton mWebLogo;
	/**
	 * Static, so these are shared by every instance. Web_Init creates them when layout is null,
	 * and Web_Destroy clears them.
	 */
	private static LinearLayout layout = null;
	private static FrameLayout layoutf = null;
	private WebView mWebView;
	/**
	 * Host of the last URL passed to Web_LoadURL, which shouldOverrideUrlLoading compares against.
	 */
	private String mWebHost; // 게임이 연 페이지의 호스트 (다른 호스트의 링크는 외부 앱에서 연다)
	/**
	 * Created on page start, then dismissed and nulled on finish, error or the exit button. Null
	 * means no dialog is showing.
	 */
	private ProgressDialog progressDialog;
	
	public void initActivity(String gameObject, String funcName) {
		// For gameObject "Main" and funcName "Start", Unity receives "[Main]Start" through
		// AndroidLog.
		String strMessage = "[" + gameObject + "]" + funcName;
		UnityPlayer.UnitySendMessage("JavaCallTest", "AndroidLog", strMessage);
	}
	
	// 이미지 Intent에 이용.
	private Uri mImageCaptureUri;
	/**
	 * Base name of the saved crop. For "user7" the file becomes <external
	 * storage>/ongame/user7.png.
	 */
	private String callUserID;
	private static final int PICK_FROM_CAMERA = 120;
	private static final int PICK_FROM_FILE = 121;
	private static final int CROP_FROM_CAMERA = 122;
	
	/**
	 * Opens a chooser for any image. The result comes back as PICK_FROM_FILE, where the returned
	 * URI is stored and cropped.
	 */
	public void GetPictureUri(String name) {
		callUserID = name;
		
	    Intent intt = new Intent();
	    
	    intt.setAction(Intent.ACTION_GET_CONTENT);
	    intt.setType("image/*");
	    startActivityForResult(Intent.createChooser(intt, "Complete action using"), PICK_FROM_FILE);
	}
	
	/**
	 * Looks up the MediaStore DATA column for the URI and returns the first row's file path.
	 * managedQuery ties the cursor to the activity lifecycle, so it is not closed here.
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
	   String[] proj = { MediaStore.Images.Media.DATA };
	   Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	   cursor.moveToFirst();
	   return cursor.getString(column_index);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intt) {
		super.onActivityResult(requestCode, resultCode, intt);
		
		// Cancelled or failed results are ignored entirely, so Unity gets no message in that case.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case WEB_ID:
					UnityPlayer.UnitySendMessage("JavaCallTest", "WebPageClose", "url : ..." );
					break;
				// The camera wrote its image to mImageCaptureUri, set in doTakePhotoAction, so
				// crop reads that file.
				case PICK_FROM_CAMERA: {
					doCrop();
					break;
				}
				case PICK_FROM_FILE: {
					// The gallery returns the chosen image's URI in the intent data, and crop
					// takes it from the field.
					mImageCaptureUri = intt.getData();
					doCrop();
					break;
				}
				case CROP_FROM_CAMERA: {
					String savepath = null;
					String fullpathfname = null;
					
					// If the "ongame" folder cannot be created, the file goes to the root of
					// external storage instead. For "abc" that is .../abc.png rather than
					// .../ongame/abc.png.
					savepath = Environment.getExternalStorageDirectory() + "/ongame";
					fullpathfname = Environment.getExternalStorageDirectory() + "/ongame" + "/" + callUserID + ".png";
					File pathFile = new File(savepath);
					if (!pathFile.exists()) {
						if (!pathFile.mkdirs()) {
							savepath = null;
							fullpathfname = Environment.getExternalStorageDirectory() + "/" + callUserID + ".png";
						}
					}
					// Removing the old file first means no earlier picture for this user remains
					// at the path.
					File fileChk = new File(fullpathfname);
					if (fileChk.exists()) {
						fileChk.delete();
					}
					
					// The crop returns the bitmap inline in the "data" extra because doCrop sets
					// return-data.
					Bundle extras = intt.getExtras();
					
					if (extras != null) {
						Bitmap photo = extras.getParcelable("data");
						saveToFile(photo, fullpathfname);
					}
					
					// Only files with the camera's temporary prefix are deleted, so a gallery
					// original chosen by the user is left in place.
					File f = new File(mImageCaptureUri.getPath());
					if (f.exists() && f.getName().startsWith("tmp_contact_")) {
						f.delete();
					}
					
					// Unity receives the path with the prefix "Crop Image :" in front of it.
					UnityPlayer.UnitySendMessage("JavaCallTest", "SetPicturePath", "Crop Image :" + fullpathfname);
					break;
				}
			} // end switch
		}
	}

	/**
	 * The quality value is ignored for lossless PNG. Any exception is swallowed, so a failed write
	 * leaves no file and sends no report.
	 */
	private void saveToFile(Bitmap bm, String fullpathfname) {
		try {
			FileOutputStream fos = new FileOutputStream(fullpathfname);
			if (fos != null) {
				bm.compress(CompressFormat.PNG, 100, fos);
				fos.close();
			}
		} catch (Exception e) {
			
		}
	}

	/**
	 * Queries the apps that handle the crop action and sends the request explicitly to the first
	 * one. The output is a 170 by 170 square at aspect 1:1, returned inline. With no handler it
	 * only shows a toast, and Unity is not told.
	 */
	private void doCrop() {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");      

		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
		
		int size = list.size();
		if (size == 0) {
			Toast.makeText(this, "Can not find image crop app", Toast.LENGTH_SHORT).show();
		} else {
			intent.setData(mImageCaptureUri);       
			intent.putExtra("outputX", 170);
			intent.putExtra("outputY", 170);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			Intent i = new Intent(intent);
			ResolveInfo res	= list.get(0);
			i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			startActivityForResult(i, CROP_FROM_CAMERA);
		}
	}
	
	/**
	 * The temporary capture file is named from the current millisecond, for example
	 * tmp_contact_123.jpg. Its prefix lets the crop step recognise and delete it.
	 */
	public void doTakePhotoAction(String name) {
		callUserID = name;
		
		Intent intt = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
			"tmp_contact_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
		intt.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		intt.putExtra("return-data", true);
		startActivityForResult(intt, PICK_FROM_CAMERA);
	}
	
	public void doCropPhoto(String name) {

	}

	/**
	 * Collects every "#D:" field value in order, each ending at the next '#'. For
	 * "#D:0101#D:0202#B:hi" the first loop counts two colons preceded by "#D", so the array has
	 * size 2. The second loop then gives ["0101","0202"] and returns when the '#' before B would
	 * open a third slot. It returns null for input shorter than 3 characters or with no D field.
	 */
	private String[] GetOptionDatas(String strMsg) {
		String[] opStr = null;
		
		if (strMsg == null || strMsg.length() < 3)
			return opStr;
		
		int count = 0;
		for (int i = 0; i < strMsg.length(); i++) {
			if (strMsg.charAt(i) == ':')
				if (i >= 2)
					if (strMsg.charAt(i - 1) == 'D' && strMsg.charAt(i - 2) == '#')
						count++;
		}
		
		if (count == 0)
			return opStr;
		
		// Sized by the count from the first pass, so the second pass stops once arrayIndex reaches
		// count instead of overrunning.
		opStr = new String[count];
		
		int arrayIndex = 0;
		int length = strMsg.length();
		boolean bCheckIn = false;
		boolean bStartRead = false;
		
		opStr[arrayIndex] = "";

		for (int i = 0; i < length; i++) {
			if (strMsg.charAt(i) == '#') {
				bCheckIn = false;
				if (bStartRead == true) {
					arrayIndex++;
					if (arrayIndex >= count)
						return opStr;
					else 
						opStr[arrayIndex] = "";
				}
				bStartRead = false;
				
				// A D field only starts if at least one character follows its colon, because i+3
				// must be a valid index.
				if (i + 3 < length)
					if (strMsg.charAt(i + 1) == 'D' && strMsg.charAt(i + 2) == ':')
						bCheckIn = true;
			} else if (strMsg.charAt(i) == ':' && i >= 2 && strMsg.charAt(i - 2) == '#') {
				if (bCheckIn == true)
					bStartRead = true;
			} else if (bStartRead == true) {
				// Characters are added only between a "#D:" colon and the next '#'. Text after
				// "#B:" or other tags is skipped because bCheckIn stays false for them.
				opStr[arrayIndex] += strMsg.charAt(i); 
			}
		}
		
		return opStr;
	}
	
	/**
	 * Returns the text after the first "#S:" up to the next '#' or the end. For "#S:Hi#B:x" the
	 * result is "Hi". It returns "" for null, input of 3 or fewer characters, or input with no S
	 * tag.
	 */
	private String GetOptionSubject(String strMsg) {
		String opStr  = "";
		
		if (strMsg == null || strMsg.length() <= 3)
			return opStr;
		
		boolean checkFlag = false;
		
		for (int i = 1; i < strMsg.length(); i++) {
			if (strMsg.charAt(i) == '#') {
				if (checkFlag)
					break;
				checkFlag = false;
			}
			
			if (checkFlag)
				opStr += strMsg.charAt(i); 
			
			if (strMsg.charAt(i) == ':')
				if (i >= 2)
					if (strMsg.charAt(i - 1) == 'S' && strMsg.charAt(i - 2) == '#')
						checkFlag = true;
		}
		
		return opStr;
	}

	/**
	 * Same scan as GetOptionSubject with the tag "#B:". For "#D:010#B:hello" the result is
	 * "hello".
	 */
	private String GetOptionBodyMessage(String strMsg) {
		String opStr  = "";
		
		if (strMsg == null || strMsg.length() <= 3)
			return opStr;
		
		boolean checkFlag = false;
		
		for (int i = 1; i < strMsg.length(); i++) {
			if (strMsg.charAt(i) == '#') {
				if (checkFlag)
					break;
				checkFlag = false;
			}
			
			if (checkFlag)
				opStr += strMsg.charAt(i); 
			
			if (strMsg.charAt(i) == ':')
				if (i >= 2)
					if (strMsg.charAt(i - 1) == 'B' && strMsg.charAt(i - 2) == '#')
						checkFlag = true;
		}
		
		return opStr;
	}
	
	/**
	 * Joins the D fields with commas into one recipient URI, such as "smsto:0101,0202". With no D
	 * fields the URI is just "smsto:". Any failure to start the SMS app sends RunError "SMS".
	 */
	public void runSMS(String strMsg) {
		String[] toNums = GetOptionDatas(strMsg);
		String szData = "";
		
		if (toNums != null) {
			for (int i = 0; i < toNums.length; i++) {
				if (i == 0)
					szData = toNums[0];
				else
					szData = szData + "," + toNums[i];
			}
		}

		Uri uri = Uri.parse("smsto:" + szData);
		Intent sendIT = new Intent(Intent.ACTION_SENDTO, uri);
				
		try{
			sendIT.putExtra("sms_body", GetOptionBodyMessage(strMsg));
			startActivity(sendIT);
		}
		catch(Exception e) {
			UnityPlayer.UnitySendMessage("JavaCallTest", "RunError", "SMS");
		}
	}

	/**
	 * Recipients are the D fields as an array, which is null when there are none. The body is the
	 * B field, and a chooser lets the user pick the mail app.
	 */
	public void runEMAIL(String strMsg) {
		String[] toEmails = GetOptionDatas(strMsg);
		
		Intent it = new Intent(Intent.ACTION_SEND);
				
		try {
			it.putExtra(Intent.EXTRA_EMAIL, toEmails);
			it.putExtra(Intent.EXTRA_TEXT, GetOptionBodyMessage(strMsg));
			it.setType("text/plain");
			startActivity(Intent.createChooser(it, "Choose Email Client"));
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("JavaCallTest", "RunError", "EMAIL");
		}
	}
	
	public void runCALLING(String numbers) {
		if (numbers == null)
			return;
		try {
			// ACTION_DIAL only opens the dialer with the number filled in and does not place the
			// call.
			Uri uri = Uri.parse("tel:" + numbers);
			Intent it = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(it);
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("JavaCallTest", "RunError", "CALL");
		}
	}
	
	public void cookieReset(String strMsg) {
		// Clears every cookie the WebView holds. The argument is not used.
		CookieManager.getInstance().removeAllCookie();
	}
	
	/**
	 * Starts the named launcher activity as a new task with an explicit component.
	 */
	private void launchComponent(String package_name, String class_name) {
        Intent launch_intent = new Intent(Intent.ACTION_MAIN);
       
        launch_intent.addCategory(Intent.CATEGORY_LAUNCHER);
        launch_intent.setComponent(new ComponentName(package_name, class_name));
        launch_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       
        startActivity(launch_intent);
    }

    /**
     * Compares package names case-insensitively across all launcher activities and launches the
     * first match. It reports "Y" to Unity before launching, or "N" when no activity matches.
     */
    public void startApplication(String application_name) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
       
        List<ResolveInfo> resolveinfo_list = getPackageManager().queryIntentActivities(intent, 0);
       
        for(ResolveInfo info : resolveinfo_list)
        {
            if(info.activityInfo.packageName.equalsIgnoreCase(application_name))
            {
            	UnityPlayer.UnitySendMessage("JavaCallTest", "callAppOpenResult", "Y");            	
                launchComponent(info.activityInfo.packageName, info.activityInfo.name);
                return;
            }
        }                                    

        UnityPlayer.UnitySendMessage("JavaCallTest", "callAppOpenResult", "N"); 
    }
	
	/**
	 * Uses the external browser. Unity hears WebPageClose only if that activity returns RESULT_OK
	 * under WEB_ID.
	 */
	public void openWeb(String url) {
		initWebViewIntent(url);
	}
	public void openWebClient(String url) {
		initWebView(url);
	}
	
	public void CloseWeb(String strMsg) {
		Web_Destroy();
	}
	
	public void ShowWeb(final String onOff) {
		// Only the exact string "on" shows the view. Any other value, including null, hides it.
		if ("on".equals(onOff))
			Web_SetVisibility(true);
		else
			Web_SetVisibility(false);
	}
	
	public void initWebViewIntent(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivityForResult(intent, WEB_ID);
	}
	
	/**
	 * Each step posts to the UI thread in call order, so the WebView exists before the load and
	 * show runnables run.
	 */
	public void initWebView(String url) {
		Web_Init("JavaCallTest");
		Web_LoadURL(url);
		Web_SetVisibility(true);
	}
	
	/**
	 * Builds the overlay above the Unity view: a vertical LinearLayout with 30-pixel padding holds
	 * a top bar (logo on the left, exit on the right) and then the WebView. The whole overlay is
	 * added to the window with addContentView.
	 */
	private void Web_Init(final String gameObject) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Calling Web_Init again detaches the old buttons, WebView and layout and nulls
				// layout, so the block below builds a fresh layout and bar.
				if (mWebView != null) {
					layoutf.removeView(mWebExit);
					layoutf.removeView(mWebLogo);
					layout.removeView(mWebView);
					((ViewGroup) layout.getParent()).removeView(layout);
					mWebView.destroy();
					mWebView = null;
					layout = null;
				}
			
				mWebView = new WebView(activity);
				mWebView.setVisibility(View.GONE);
				mWebView.setFocusable(true);
				mWebView.setFocusableInTouchMode(true);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setSupportMultipleWindows(true);
				// Page alerts become native dialogs that cannot be cancelled. Returning true tells
				// the WebView the alert is handled, and confirm releases the waiting script when
				// OK is pressed.
				mWebView.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onJsAlert(WebView view, String url,
							String message, final JsResult result) {
						new AlertDialog.Builder(activity).setTitle("")
								.setMessage(message)
								.setPositiveButton(android.R.string.ok,
										new AlertDialog.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												result.confirm();
											}
										}).setCancelable(false).create().show();
						return true;
					}
				});
				
				mWebExit = new ImageButton(activity);
				mWebLogo = new ImageButton(activity);
				mWebExit.setImageResource(R.drawable.ibexit);
				mWebExit.setBackgroundDrawable(null);
				mWebExit.setAdjustViewBounds(true);
				mWebLogo.setImageResource(R.drawable.z_game_logo);
				mWebLogo.setBackgroundDrawable(null);
				mWebLogo.setAdjustViewBounds(true);
				// The exit button does not destroy the view. It closes any loading dialog and
				// sends callCloseFromWeb "X", and the overlay stays until CloseWeb or ShowWeb is
				// called.
				mWebExit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (progressDialog != null && progressDialog.isShowing())
						{
							progressDialog.dismiss();
							progressDialog = null;
						}
						UnityPlayer.UnitySendMessage(unityGameObjectName, "callCloseFromWeb", "X"); 						
					}
				});
					
				if (layout == null) {
					layout = new LinearLayout(activity);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setPadding(30,30,30,30);
					layoutf = new FrameLayout(activity);
					activity.addContentView(layout, new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT));
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
				}
					
				WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
				Display display = w.getDefaultDisplay(); 
				// The bar is one tenth of the display height, so a 1280-pixel-tall display gives a
				// 128-pixel bar.
				int Height = display.getHeight() / 10;
				layoutf.setBackgroundResource(R.drawable.webview_bar);
				layoutf.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, Height));

				FrameLayout.LayoutParams bLogoParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, 
						FrameLayout.LayoutParams.WRAP_CONTENT);
				
				bLogoParams.gravity = Gravity.LEFT;
				bLogoParams.setMargins(0, 0, 0, 0);
				layoutf.addView(mWebLogo, bLogoParams);
							
				FrameLayout.LayoutParams bExitParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, 
						FrameLayout.LayoutParams.WRAP_CONTENT);
				
				bExitParams.gravity = Gravity.RIGHT;
				layoutf.addView(mWebExit, bExitParams);
				layout.addView(layoutf);
				layout.addView(mWebView, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT,
						Gravity.NO_GRAVITY));

				mWebView.setWebViewClient(new HelloWebViewClient());			
				// Page script reaches the bridge methods as Unity.call(...), Unity.close(...) and
				// so on.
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
	 * Does nothing when no WebView exists. Otherwise it removes every overlay view and nulls all
	 * the fields, so a later Web_Init rebuilds everything, and methods that touch mWebView need
	 * that Web_Init first.
	 */
	public void Web_Destroy() {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWebView == null)
					return;
				
				layoutf.removeAllViews();
				layout.removeView(layoutf);
				layout.removeView(mWebView);
				((ViewGroup) layout.getParent()).removeView(layout);
				mWebView.destroy();
				mWebView = null;
				layout = null;
				mWebExit = null;
				mWebLogo = null;
				layoutf = null;
			}
		});
	}
	
	public void Web_LoadURL(final String url) {
		// The host is read on the caller's thread before the load is posted. Links on the page
		// whose host differs from this one open outside the app.
		mWebHost = Uri.parse(url).getHost();
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl(url);
			}
		});
	}
	
	public void Web_EvaluateJS(final String js) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A javascript: URL runs the script in the currently loaded page.
				mWebView.loadUrl("javascript:" + js);
			}
		});
	}
	
	public void Web_SetMargins(int left, int top, int right, int bottom) {
		// The parameters are built on the caller's thread and applied on the UI thread.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		params.setMargins(left, top, right, bottom);
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.setLayoutParams(params);
			}
		});
	}
	
	public void Web_SetVisibility(final boolean visibility) {
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Focus goes to the layout and then the WebView so that key input reaches the
				// page.
				if (visibility) {
					mWebView.setVisibility(View.VISIBLE);
					layout.requestFocus();
					mWebView.requestFocus();
					mWebExit.setVisibility(View.VISIBLE);
					mWebExit.setEnabled(true);
					mWebLogo.setVisibility(View.VISIBLE);
					layoutf.setVisibility(View.VISIBLE);
				} else {
					// Hiding keeps the WebView and its loaded page, so showing it again needs no
					// reload.
					mWebView.setVisibility(View.GONE);
					mWebExit.setVisibility(View.GONE);
					mWebExit.setEnabled(false);
					mWebLogo.setVisibility(View.GONE);
					layoutf.setVisibility(View.GONE);
				}
			}
		});
	}
	
	class WebViewPluginInterface {
		private String mGameObject;

		public WebViewPluginInterface(String gameObject) {
			mGameObject = gameObject;
		}

		@JavascriptInterface
		public void call(String message) {
			UnityPlayer.UnitySendMessage(unityGameObjectName, "CallFromJS", message); 
		}

		@JavascriptInterface
		public void callAppOpenResult(String callResult) {
			UnityPlayer.UnitySendMessage(mGameObject, "callAppOpenResult", callResult);
		}
		
		@JavascriptInterface
		public void close(String message)
		{
			UnityPlayer.UnitySendMessage(mGameObject, "callCloseFromWeb", message);
		}
	}
	
	private class HelloWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Only one dialog exists at a time, so a redirect that starts another page does not
			// stack a second spinner.
			if (progressDialog == null) {
				Activity activity = UnityPlayer.currentActivity;
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Page Loading...");
				progressDialog.show();
			}		
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// URLs containing "rtsp" anywhere, or with a host other than mWebHost, go to an
			// external ACTION_VIEW handler. TextUtils.equals treats two null hosts as equal.
			// Returning true in both branches stops the WebView's default load, which is why the
			// same-host branch loads the URL itself.
			if (url.contains("rtsp") || !TextUtils.equals(Uri.parse(url).getHost(), mWebHost)) {
				Uri uri = Uri.parse(url);
				Intent intt = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intt);
			} else {
				view.loadUrl(url);			
			}
			return true;			
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * checkDevice and checkManifest throw when the device or the manifest does not support GCM. An
	 * empty registration id means the app is not registered yet, so registration starts and
	 * nothing is sent from here. Otherwise the stored id goes to Unity as PushRegistered.
	 */
	public void registGCM(String gameobject) {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		if ("".equals(regId))
		{
			GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
		}
		else
		{
			UnityPlayer.UnitySendMessage("JavaCallTest", "PushRegistered", regId);
		}
    }
    
	public void unregistGCM(String gameobject) {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		GCMRegistrar.unregister(this);
    }

	/**
	 * Reads every phone and email data row, ordered by display name and then row id, and sends one
	 * message per row to the Unity method func. A phone row gives "#N:name#P:number" and an email
	 * row gives "#N:name#E:address".
	 */
	public void GetContactDatas(final String func)
	{
		String[] projection = new String[] { 
				ContactsContract.Data.CONTACT_ID,     
				ContactsContract.Data.DISPLAY_NAME,      
				ContactsContract.Data.PHOTO_ID, 
				ContactsContract.Data.MIMETYPE, 
				ContactsContract.CommonDataKinds.Phone.TYPE, 
				ContactsContract.CommonDataKinds.Phone.NUMBER}; 
		String selection = ContactsContract.Data.MIMETYPE + "='" +
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" + 
				" or " + 
				ContactsContract.Data.MIMETYPE + "='" + 
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'";   //전화번호 or 이메일 뽑아온다. 
		Cursor cursorContact = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, null, ContactsContract.Contacts.DISPLAY_NAME + "," + android.provider.BaseColumns._ID + " COLLATE LOCALIZED ASC");
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and only close runs.
		cursorContact.moveToFirst();
		if (!cursorContact.isAfterLast())
		{
			do
			{
				String szValue = "#N:";
				String name = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				szValue += name;
				String mimeType = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.Data.MIMETYPE));
				if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
				{
					String phoneType = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					// A phone row without a type gets no "#P:" part and is sent with only its
					// name.
					if (phoneType != null)
					{
						szValue += "#P:";
						String phoneNumber = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						szValue += phoneNumber;
					}
				}
				if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
				{
					String emain = cursorContact.getString(cursorContact.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					if (emain != null)
					{
						szValue += "#E:";
						szValue += emain;
					}
				}
				
				if (szValue.length() > 3)
				{
					UnityPlayer.UnitySendMessage("JavaCallTest", func, szValue);
				}
			} 
			while (cursorContact.moveToNext());
		}
		cursorContact.close();
	}
	
	public void GetServiceInfo(final String func) {
		// Reports the cached values as "type/signal/battery", for example "WIFI/-55/87", without
		// querying the system at call time.
		String message = serviceConnectName + "/";
		message += Integer.toString(serviceConnectRSSI) + "/";
		message += Integer.toString(serviceBatteryLevel);
        UnityPlayer.UnitySendMessage("JavaCallTest", func, message);
	}
	
	/**
	 * Every mobile variant reports "3G", whatever its generation, and WiMAX reports "4G". Any
	 * other type, or no active network, gives "x".
	 */
	private String SetServiceNetworkInfo()
	{
		String name = "x";
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( cm != null && cm.getActiveNetworkInfo() != null )
		{
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			
			switch(activeNetwork.getType())
			{
				case ConnectivityManager.TYPE_WIFI: name = "WIFI"; break;
				case ConnectivityManager.TYPE_MOBILE:
				case ConnectivityManager.TYPE_MOBILE_DUN:
				case ConnectivityManager.TYPE_MOBILE_HIPRI:
				case ConnectivityManager.TYPE_MOBILE_MMS:
				case ConnectivityManager.TYPE_MOBILE_SUPL:
				{
					name = "3G";						
					int netSubType = activeNetwork.getSubtype();
					if (netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
							|| netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
						bCDMA_EVDO = true;
					} else {
						bCDMA_EVDO = false;
					}
				} break;
				case ConnectivityManager.TYPE_WIMAX: name = "4G"; break; // WIMAX는 4G로 처리
			}
		}
		
		serviceConnectName = name;
		return name;
	}
	
	private BroadcastReceiver myConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SetServiceNetworkInfo();
		}
	};
	
	private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The raw level is stored without dividing by the broadcast's scale extra.
			serviceBatteryLevel = intent.getIntExtra("level", 0);
		}	
	};
	
	private BroadcastReceiver myWifiRssiChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Wi-Fi RSSI is in dBm and usually negative. The phone listener overwrites it whenever
			// the connection is not Wi-Fi.
			serviceConnectRSSI = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
		}
	};
	
    private TelephonyManager TM = null;
	
    private PhoneStateListener phoneStateListner = new PhoneStateListener() {
        public void onSignalStrengthChanged(int asu)  {
            super.onSignalStrengthChanged(asu);
            // While on Wi-Fi the cellular ASU is ignored, so the Wi-Fi RSSI is not replaced.
            if (!serviceConnectName.equals("WIFI")) {
            	serviceConnectRSSI = asu;
            }
        }
    };
    
	/**
	 * If KakaoLink is not available this only logs, and Unity receives nothing. Otherwise, on the
	 * UI thread, it sends the link with an Android meta entry, plus an iOS entry only when that
	 * URL is non-empty. Each entry uses the same URL as both its install and execute URL. The
	 * app's own package name and versionName go with the link, and a NameNotFoundException from
	 * the version lookup is only printed.
	 */
	public void SendUrlLink_U(final String strUrl, final String strMessage, final String android_installUrl, final String ios_installUrl)
    {
    	final KakaoLink kakaoLink = KakaoLink.getLink(UnityPlayer.currentActivity); 
    	//kakao link가 설치 되어 있는 지. 
		if (!kakaoLink.isAvailableIntent()) {
			//Alert: KakaoLink not installed
			Log.d(LOG_TAG, "Not installed KakoTalk");
		} 
		else 
		{
		      runOnUiThread(new Runnable() {
		            @Override 
		            public void run() {
		                      try {
		                              ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
		                              Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
		                              metaInfoAndroid.put("os", "android");
		                              metaInfoAndroid.put("devicetype", "phone");
		                              metaInfoAndroid.put("installurl", android_installUrl);
		                              metaInfoAndroid.put("executeurl", android_installUrl);
		                              metaInfoArray.add(metaInfoAndroid);
		         
		                              
		                              if ( ios_installUrl != null && ios_installUrl.length() > 0 ) {
		                                      Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
		                                      metaInfoIOS.put("os", "ios");
		                                      metaInfoIOS.put("devicetype", "phone");
		                                      metaInfoIOS.put("installurl", ios_installUrl);
		                                      metaInfoIOS.put("executeurl", ios_installUrl);
		                                      metaInfoArray.add(metaInfoIOS);
		                              }
		                                              
		                              kakaoLink.openKakaoAppLink(UnityPlayer.currentActivity, strUrl, strMessage, getPackageName(), 
		                                              getPackageManager().getPackageInfo(getPackageName(), 0).versionName, "Sample Studio", "UTF-8", metaInfoArray);
		                      } catch (PackageManager.NameNotFoundException e) {
		                              e.printStackTrace();
		                      }
		            }
		      });
		}
    }
}
