/*
 * Runs the calls the game's scripts make into the main activity, once for each game through the
 * parameterized runner. It checks the intents started, the results fed back and the messages sent
 * to Unity. Each test gets a freshly set-up activity and a cleared log, so unity() holds only what
 * the test's own calls produce. call finds methods by name and argument count through reflection,
 * installActivity and provide shape what the package manager and content resolver answer, and
 * Play's helpers run posted work and started services. Results of started activities are fed back
 * with receiveResult, which is how the pick, crop and browser flows continue.
 */
package com.IxmeNo;

import static com.IxmeNo.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

/** The calls the game's scripts make, on each game's main activity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class UnityCallsTest {
	/**
	 * The name pattern puts the activity class into each test's name, so a failure shows which
	 * game it came from.
	 */
	@Parameters(name = "{0}")
	public static Collection<Object[]> games() {
		return Arrays.asList(new Object[][] { { com.IxmeNo.Poker.CustomUnityPlayerActivity.class },
				{ com.IxmeNo.Baduki.CustomUnityPlayerActivity.class } });
	}

	private final Class<? extends Activity> game;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Used by installActivity so that implicit intents can resolve to activities of other
	 * packages.
	 */
	private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
	private Activity activity;
	private ShadowActivity shadow;

	public UnityCallsTest(Class<? extends Activity> game) {
		this.game = game;
	}

	@Before
	public void start() {
		activity = Robolectric.buildActivity(game).setup().get();
		shadow = shadowOf(activity);
		// Clearing after setup drops the player's lifecycle lines, so every unity() list starts
		// with the test's own calls.
		ShadowLog.clear();
	}

	/** Calls a method by name, as Unity's AndroidJavaObject.Call does. */
	private Object call(String name, Object... args) throws Exception {
		// The first public method, inherited ones included, with this name and argument count
		// wins; overloads with the same count are not told apart. Arguments go in as given, so the
		// boxed ints of Web_SetMargins are unboxed by invoke for int parameters.
		for (Method m : game.getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				return m.invoke(activity, args);
		// An unknown name fails the test with NoSuchMethodException instead of silently doing
		// nothing.
		throw new NoSuchMethodException(name);
	}

	/**
	 * Registers an activity named package.Main with the filter, so implicit intents matching it
	 * resolve to that package; without it, lookups for crop, launcher or link handlers find
	 * nothing.
	 */
	private void installActivity(String packageName, IntentFilter filter) {
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		packages.addActivityIfNotPresent(component);
		packages.addIntentFilterForActivity(component, filter);
	}

	/**
	 * The provider ignores uri, projection and selection, and every query gets the same cursor
	 * with the given rows. call answers any method with a Bundle whose EXTRA_STREAM is a content
	 * uri under the authority. Registering by authority routes content uris with that authority to
	 * this provider.
	 */
	private static void provide(final String authority, String[] columns, Object[]... rows) {
		final MatrixCursor cursor = new MatrixCursor(columns);
		// Each row needs one value per column, as MatrixCursor.addRow requires.
		for (Object[] row : rows)
			cursor.addRow(row);
		ContentProvider provider = new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return cursor; }
			public String getType(Uri u) { return null; }
			public Bundle call(String method, String arg, Bundle extras) {
				Bundle out = new Bundle();
				out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://" + authority + "/scanned"));
				return out;
			}
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		// attachInfo fixes the authority and runs onCreate before the resolver hands out the
		// provider.
		provider.attachInfo(RuntimeEnvironment.getApplication(), info);
		ShadowContentResolver.registerProviderInternal(authority, provider);
	}

	@Test
	public void callTestShowsToastAndInitActivityLogs() throws Exception {
		// The toast is read after idle, so any work callTest posted to the main looper has run.
		call("callTest", "hello");
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		// initActivity sends tag and message to Unity as one line in the form [tag]msg.
		call("initActivity", "tag", "msg");
		assertEquals(Arrays.asList("JavaCallTest.AndroidLog([tag]msg)"), unity());
	}

	@Test
	public void pickedPictureIsCroppedAndSaved() throws Exception {
		// A crop activity must be installed, or the flow stops after the image arrives, as
		// photoWithoutCropAppSaysSo shows.
		installActivity("com.crop", new IntentFilter("com.android.camera.action.CROP", "image/*"));
		// The media provider answers with no rows here.
		provide("media", new String[] { MediaStore.Images.Media.DATA });
		call("GetPictureUri", "user1");
		// The pick goes through a chooser whose wrapped EXTRA_INTENT asks for content.
		Intent chooser = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Handing the chosen uri back as the chooser's result is what makes the activity send the
		// crop request to the installed package.
		shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.crop", crop.getComponent().getPackageName());
		assertEquals(picked, crop.getData());
		Bitmap cropped = Bitmap.createBitmap(170, 170, Bitmap.Config.ARGB_8888);
		// The cropped bitmap comes back in the data extra and is written as ongame/<user>.png
		// under external storage, so user1 gives ongame/user1.png, a file with content.
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		File saved = new File(Environment.getExternalStorageDirectory(), "ongame/user1.png");
		assertTrue(saved.length() > 0);
		// Unity is told the saved file's path, prefixed with Crop Image :.
		assertEquals(Arrays.asList("JavaCallTest.SetPicturePath(Crop Image :" + saved + ")"), unity());
	}

	@Test
	public void pickedFileIsKeptAfterTheCrop() throws Exception {
		installActivity("com.crop", new IntentFilter("com.android.camera.action.CROP", "image/*"));
		// A real file picked by file uri: after the crop result is saved, the user's own picture
		// must still exist.
		File mine = new File(Environment.getExternalStorageDirectory(), "DCIM/mine.jpg");
		mine.getParentFile().mkdirs();
		assertTrue(mine.createNewFile());
		call("GetPictureUri", "user3");
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mine)));
		Bitmap cropped = Bitmap.createBitmap(170, 170, Bitmap.Config.ARGB_8888);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(mine.exists());
	}

	@Test
	public void photoWithoutCropAppSaysSo() throws Exception {
		provide("media", new String[] { MediaStore.Images.Media.DATA });
		// The camera request carries an EXTRA_OUTPUT uri for the photo to be written to.
		call("doTakePhotoAction", "user2");
		Intent camera = shadow.getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// With no activity for the crop action, a successful photo only shows a toast and starts
		// nothing further.
		shadow.receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals("Can not find image crop app", ShadowToast.getTextOfLatestToast());
		assertNull(shadow.getNextStartedActivityForResult());
	}

	@Test
	public void realPathIsTheDataColumn() throws Exception {
		// getRealPathFromURI must return the DATA column of the row the resolver gives for the
		// uri.
		provide("media", new String[] { MediaStore.Images.Media.DATA }, new Object[] { "/sdcard/DCIM/a.jpg" });
		assertEquals("/sdcard/DCIM/a.jpg", call("getRealPathFromURI", Uri.parse("content://media/external/images/media/1")));
	}

	@Test
	public void smsMailAndDialerOpenWithRecipientsAndBody() throws Exception {
		// Numbers follow each #D: and the body follows #B:; the numbers are joined with commas
		// into one smsto uri, so #D:0101#D:0102 gives smsto:0101,0102.
		call("runSMS", "#D:0101#D:0102#B:come play");
		Intent sms = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:0101,0102", sms.getDataString());
		assertEquals("come play", sms.getStringExtra("sms_body"));

		call("runEMAIL", "#D:a@x.com#D:b@y.com#B:hello");
		// Mail goes through a chooser, and the wrapped intent's EXTRA_EMAIL array holds one
		// recipient for each #D:.
		Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "a@x.com", "b@y.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("hello", mail.getStringExtra(Intent.EXTRA_TEXT));

		// Calling only opens the dialer with a tel uri; ACTION_DIAL places no call.
		call("runCALLING", "0103");
		Intent dial = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0103", dial.getDataString());
	}

	@Test
	public void failedStartsSendRunError() throws Exception {
		// checkActivities makes Robolectric throw when no activity resolves an intent, so every
		// start fails and each call must catch that and report RunError with its kind.
		shadowOf(app).checkActivities(true);
		call("runSMS", "#D:0101#B:x");
		call("runEMAIL", "#D:a@x.com#B:x");
		call("runCALLING", "0103");
		assertEquals(Arrays.asList("JavaCallTest.RunError(SMS)", "JavaCallTest.RunError(EMAIL)",
				"JavaCallTest.RunError(CALL)"), unity());
	}

	@Test
	public void cookieResetClearsCookies() throws Exception {
		CookieManager.getInstance().setCookie("http://game.example", "session=1");
		// The empty string only fills the single parameter that call matches on; the cookie set
		// above must be gone afterwards.
		call("cookieReset", "");
		assertNull(CookieManager.getInstance().getCookie("http://game.example"));
	}

	@Test
	public void startApplicationStartsAnInstalledAppOrSaysN() throws Exception {
		// The launcher filter makes the other package's launch intent resolve; each outcome
		// reaches Unity as Y or N, and the missing package starts nothing.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		installActivity("com.other.game", launcher);
		call("startApplication", "com.other.game");
		assertEquals(new ComponentName("com.other.game", "com.other.game.Main"), shadow.getNextStartedActivity().getComponent());
		call("startApplication", "com.not.installed");
		assertNull(shadow.getNextStartedActivity());
		assertEquals(Arrays.asList("JavaCallTest.callAppOpenResult(Y)", "JavaCallTest.callAppOpenResult(N)"), unity());
	}

	@Test
	public void openWebOpensTheBrowserAndReportsTheReturn() throws Exception {
		call("openWeb", "http://game.example/notice");
		Intent browser = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://game.example/notice", browser.getDataString());
		// Any result, even with no data, makes the return from the browser report WebPageClose to
		// Unity.
		shadow.receiveResult(browser, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("JavaCallTest.WebPageClose(url : ...)"), unity());
	}

	@Test
	public void webClientShowsThePageWithItsBar() throws Exception {
		// Opening twice must not stack pages: content keeps two children, the player and one page,
		// and the web view shows the second url.
		call("openWebClient", "http://game.example/first");
		call("openWebClient", "http://game.example/event");
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		WebView web = find(activity.getWindow().getDecorView(), WebView.class);
		ShadowWebView shadowWeb = shadowOf(web);
		assertEquals("http://game.example/event", shadowWeb.getLastLoadedUrl());
		// A link on the game's host loads in the web view; a link to another host leaves the page
		// as it was and is opened by an outside activity with that url as its data.
		shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://game.example/next");
		assertEquals("http://game.example/next", shadowWeb.getLastLoadedUrl());
		shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/ad");
		assertEquals("http://game.example/next", shadowWeb.getLastLoadedUrl());
		assertEquals("http://other.example/ad", shadow.getNextStartedActivity().getDataString());
		assertEquals(View.VISIBLE, web.getVisibility());
		LinearLayout page = (LinearLayout) web.getParent();
		// The bar is the page's first child, with a background and two children; the second is the
		// close button clicked below.
		ViewGroup bar = (ViewGroup) page.getChildAt(0);
		assertEquals(2, bar.getChildCount());
		assertNotNull(bar.getBackground());

		// The page reaches Unity through the object bound under the name Unity, and each bridge
		// method must carry @JavascriptInterface, without which newer Android hides it from pages.
		// setAccessible is needed because the bridge's class need not be public.
		Object unity = shadowWeb.getJavascriptInterface("Unity");
		for (String[] js : new String[][] { { "call", "from page" }, { "callAppOpenResult", "Y" }, { "close", "done" } }) {
			Method method = unity.getClass().getMethod(js[0], String.class);
			assertTrue(method.isAnnotationPresent(JavascriptInterface.class));
			method.setAccessible(true);
			method.invoke(unity, js[1]);
		}
		((ImageButton) bar.getChildAt(1)).performClick();
		// A page alert must show as a native dialog carrying the page's message.
		shadowWeb.getWebChromeClient().onJsAlert(web, "http://game.example/event", "Alert!", null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Alert!", shadowOf(alert).getMessage().toString());

		// Web_EvaluateJS runs the script by loading it as a javascript: url.
		call("Web_EvaluateJS", "start()");
		assertEquals("javascript:start()", shadowWeb.getLastLoadedUrl());
		// The second argument, 2, must end up as topMargin; idle runs the layout change posted to
		// the main looper.
		call("Web_SetMargins", 1, 2, 3, 4);
		idle();
		assertEquals(2, ((ViewGroup.MarginLayoutParams) web.getLayoutParams()).topMargin);
		// ShowWeb switches with the words off and on, and off uses GONE, so the page gives up its
		// space.
		call("ShowWeb", "off");
		assertEquals(View.GONE, web.getVisibility());
		call("ShowWeb", "on");
		assertEquals(View.VISIBLE, web.getVisibility());

		// With history, back goes back inside the page and the key is consumed. The last expected
		// line, WebPageClose(url : close), comes after a back with no history and CloseWeb, which
		// detaches the web view.
		shadowWeb.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowWeb.getGoBackInvocations());
		shadowWeb.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		call("CloseWeb", "");
		assertNull(web.getParent());
		assertEquals(Arrays.asList("JavaCallTest.CallFromJS(from page)", "JavaCallTest.callAppOpenResult(Y)", "JavaCallTest.callCloseFromWeb(done)",
				"JavaCallTest.callCloseFromWeb(X)", "JavaCallTest.WebPageClose(url : close)"), unity());
	}

	@Test
	public void registGCMRegistersThroughTheServiceOrSendsTheStoredId() throws Exception {
		// Registration starts service intents; running them until none remain lets any start they
		// trigger complete too, after which an id is stored and sent to Unity.
		call("registGCM", "JavaCallTest");
		Intent registration;
		while ((registration = shadowOf(app).getNextStartedService()) != null)
			runStartedService(registration);
		String id = GCMRegistrar.getRegistrationId(app);
		assertFalse(id.isEmpty());
		assertTrue(unity().contains("JavaCallTest.PushRegistered(" + id + ")"));

		ShadowLog.clear();
		// With an id stored, a second call starts no service and reports the stored id at once, so
		// the log holds exactly that one line.
		call("registGCM", "JavaCallTest");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Arrays.asList("JavaCallTest.PushRegistered(" + id + ")"), unity());

		call("unregistGCM", "JavaCallTest");
		// Unregistering clears the stored id at once, before the service the call started has run.
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		runStartedService(shadowOf(app).getNextStartedService());
		assertTrue(unity().contains("JavaCallTest.PushUnRegistered(Unregistered)"));
	}

	@Test
	public void contactsGoToUnityRowByRow() throws Exception {
		// Each row becomes one Unity message: #N: and the display name, then #P: for a phone
		// mimetype or #E: for an email one, followed by data1.
		provide("com.android.contacts", new String[] { "display_name", "mimetype", "data2", "data1" },
				new Object[] { "Kim", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "2", "01012345678" },
				new Object[] { "Lee", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, null, "lee@mail.com" });
		call("GetContactDatas", "OnContact");
		assertEquals(Arrays.asList("JavaCallTest.OnContact(#N:Kim#P:01012345678)", "JavaCallTest.OnContact(#N:Lee#E:lee@mail.com)"),
				unity());
	}

	@Test
	public void serviceInfoComesFromTheBroadcasts() throws Exception {
		// The reported form is network/RSSI/battery, so a connected wifi network, RSSI -55 and
		// level 77 give WIFI/-55/77.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 77));
		app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -55));
		// idle delivers the three broadcasts to the receivers the activity registered before
		// GetServiceInfo reads their values.
		idle();
		call("GetServiceInfo", "OnService");
		assertEquals(Arrays.asList("JavaCallTest.OnService(WIFI/-55/77)"), unity());
	}

	@Test
	public void kakaoLinkStartsOnlyWithKakaoTalk() throws Exception {
		// Without an activity for the link scheme nothing starts, and the call does not throw.
		call("SendUrlLink_U", "http://game.example", "Join me", "market://details?id=game", "");
		assertNull(shadow.getNextStartedActivity());

		IntentFilter kakao = new IntentFilter(Intent.ACTION_VIEW);
		kakao.addDataScheme("kakaolink");
		installActivity("com.kakao.talk", kakao);
		// Once a package handles the scheme with ACTION_VIEW, the link carries msg, url, this
		// app's package as appid and a metainfo holding both store uris with their slashes escaped
		// as \/; idle runs the start posted to the main looper.
		call("SendUrlLink_U", "http://game.example", "Join me", "market://details?id=game", "itms://game");
		idle();
		Uri link = shadow.getNextStartedActivity().getData();
		assertEquals("kakaolink", link.getScheme());
		assertEquals("Join me", link.getQueryParameter("msg"));
		assertEquals("http://game.example", link.getQueryParameter("url"));
		assertEquals(app.getPackageName(), link.getQueryParameter("appid"));
		String meta = link.getQueryParameter("metainfo");
		assertTrue(meta, meta.contains("market:\\/\\/details?id=game") && meta.contains("itms:\\/\\/game"));
	}
}
