/*
 * Drives the wildcandy push service and checks its routes. When the game's own package is on top
 * it shows a toast. Otherwise it posts a notification under the id taken from the num extra and
 * starts a popup activity, and with an image url it also fills a big picture view. The picture
 * test serves a PNG from a local HttpServer on a free port, so the service's download is real, and
 * the failed-download test points at a port with no server. popup and text are the shared checks,
 * with text finding views by resource name in the app's package.
 */
package com.game.wildcandy;

import static com.IxmeNo.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IxmeNo.Baduki.CustomUnityPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * A null topPackage leaves the task list unset, and a null imageUrl puts a null img_url extra,
	 * which these tests use for a push without a picture.
	 */
	private void push(String topPackage, String imageUrl) throws Exception {
		if (topPackage != null)
			onTop(topPackage);
		deliver(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("num", "7")
				.putExtra("title_msg", "Candy").putExtra("message", "Free spins").putExtra("img_url", imageUrl));
	}

	private static String text(View view, String id) {
		// Ids are looked up by name at run time, so the same helper reads activity views as well
		// as views inflated from notification RemoteViews.
		return ((TextView) view.findViewById(view.getResources().getIdentifier(id, "id", "com.game.wildcandy"))).getText().toString();
	}

	/** The notification's popup opens AlertDialogActivity with its title and message. */
	private Activity popup() {
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(AlertDialogActivity.class.getName(), popup.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(AlertDialogActivity.class, popup).setup().get();
		View content = dialog.findViewById(android.R.id.content);
		assertEquals("Candy", text(content, "title"));
		assertEquals("Free spins", text(content, "message"));
		return dialog;
	}

	@Test
	public void callbacksReachUnity() throws Exception {
		// The registration id reaches Unity with its spaces removed, so APA 91 b gives APA91b.
		registrationCallbacks(GCMIntentService.class, "APA 91 b");
		assertEquals(Arrays.asList("JavaCallTest.PushRegistered(APA91b)", "JavaCallTest.PushUnRegistered(Unregistered)",
				"JavaCallTest.PushRegError(SERVICE_NOT_AVAILABLE)"), unity());
	}

	@Test
	public void pushWithTheGameOnTopShowsToast() throws Exception {
		push(app.getPackageName(), null);
		LinearLayout view = (LinearLayout) latestToast().getView();
		assertEquals("Free spins", ((TextView) view.getChildAt(1)).getText().toString());
		// The toast's background must come from the candy toast drawable, and no notification is
		// posted while the game is on top.
		assertEquals(R.drawable.candy_push_toast, shadowOf(view.getBackground()).getCreatedFromResId());
		assertEquals(0, notifications.size());
	}

	@Test
	public void plainPushPostsHeadsUpNotificationAndDialog() throws Exception {
		push("com.other", null);
		// The notification id is the num extra, so num 7 gives id 7.
		Notification n = notifications.getNotification(7);
		assertEquals(R.drawable.candycasino, n.getSmallIcon().getResId());
		// A full-screen intent must be set even without a picture.
		assertNotNull(n.fullScreenIntent);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(R.layout.push, n.contentView.getLayoutId());
		// Applying the RemoteViews inflates the push layout so its texts can be read; the time
		// field only has to be non-empty.
		View shown = n.contentView.apply(app, null);
		assertEquals("Candy", text(shown, "push_title"));
		assertEquals("Free spins", text(shown, "push_message"));
		assertFalse(text(shown, "push_time").isEmpty());

		Activity dialog = popup();
		// The OK button starts the game activity from the dialog and finishes the dialog.
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(CustomUnityPlayerActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void pushWithNoTaskListedPosts() throws Exception {
		// With no running task listed, the push must still be posted.
		push(null, null);
		assertNotNull(notifications.getNotification(7));
	}

	@Test
	public void pictureIsDownloadedIntoTheBigView() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, and deliver waits for the service to stop, so
		// the download is done before the finally block stops the server, even if delivery throws.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/event.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		server.start();
		try {
			push("com.other", "http://127.0.0.1:" + server.getAddress().getPort() + "/event.png");
		} finally {
			server.stop(0);
		}
		Notification n = notifications.getNotification(7);
		assertEquals(R.drawable.candycasino, n.getSmallIcon().getResId());
		// With a picture the defaults are exactly vibrate plus sound, compared whole rather than
		// masked.
		assertEquals(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND, n.defaults);
		assertEquals(Notification.FLAG_HIGH_PRIORITY | Notification.FLAG_AUTO_CANCEL,
				n.flags & (Notification.FLAG_HIGH_PRIORITY | Notification.FLAG_AUTO_CANCEL));
		assertEquals(R.layout.push_big, n.bigContentView.getLayoutId());
		View big = n.bigContentView.apply(app, null);
		assertEquals("Candy", text(big, "big_push_title"));
		assertEquals("Free spins", text(big, "big_push_message"));
		// Intrinsic width 40 shows that the served 40 by 20 bitmap is what reached the big view.
		assertEquals(40, ((ImageView) big.findViewById(R.id.push_image)).getDrawable().getIntrinsicWidth());
		popup();
	}

	@Test
	public void failedDownloadStillPostsAndCancelCloses() throws Exception {
		// The url points at a port with no server, so the download fails; the notification must
		// still post with an empty picture, and the popup must still open.
		push("com.other", "http://127.0.0.1:1/none.png");
		Notification n = notifications.getNotification(7);
		ImageView image = n.bigContentView.apply(app, null).findViewById(R.id.push_image);
		assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
		Activity dialog = popup();
		// Cancel only finishes the dialog and starts no game.
		dialog.findViewById(R.id.cancel).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(shadowOf(dialog).getNextStartedActivity());
	}
}
