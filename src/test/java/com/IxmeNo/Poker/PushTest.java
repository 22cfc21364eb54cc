/*
 * Drives the Poker push service through Robolectric and checks where a message ends up, depending
 * on which task is on top and whether the screen is on. Each test shapes the system first with
 * onTop and the power manager's interactive flag. It then delivers a GCM receive intent through
 * Play.deliver, which waits for the service to stop itself and drains the main looper before the
 * asserts run. A screen-off push is expected to post a notification and start the showMsg popup, a
 * screen-on push posts the notification plus a toast, and a push while the game itself is on top
 * posts nothing.
 */
package com.IxmeNo.Poker;

import static com.IxmeNo.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Notifications the service posts land in this shadow, and the tests read the Poker one back
	 * under id 0.
	 */
	private final ShadowNotificationManager notifications =
			shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * The top task and the screen state must be set before delivery, since deliver returns only
	 * after the service has finished handling the intent.
	 */
	private void push(String topPackage, boolean screenOn) throws Exception {
		onTop(topPackage);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
		deliver(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("title", "Poker").putExtra("message", "Your turn").putExtra("ticker", "t"));
	}

	@Test
	public void callbacksReachUnity() throws Exception {
		registrationCallbacks(GCMIntentService.class, "id 1");
		// The value of the unregistered extra is not echoed; the expected callback carries the
		// fixed word Unregistered, while the registration id and the error name pass through
		// unchanged.
		assertEquals(Arrays.asList("JavaCallTest.PushRegistered(id 1)", "JavaCallTest.PushUnRegistered(Unregistered)",
				"JavaCallTest.PushRegError(SERVICE_NOT_AVAILABLE)"), unity());
	}

	@Test
	public void pushWithScreenOffPostsNotificationAndOpensShowMsg() throws Exception {
		push("com.other", false);
		Notification n = notifications.getNotification(0);
		assertEquals(R.drawable.app_icon, n.icon);
		assertEquals("Poker", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your turn", n.extras.getString(Notification.EXTRA_TEXT));
		assertArrayEquals(new long[] { 500L, 100L, 500L, 100L }, n.vibrate);
		// Masking with DEFAULT_SOUND checks only the sound bit, so other default bits may be set
		// as well.
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
		assertEquals(CustomUnityPlayerActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(showMsg.class.getName(), popup.getComponent().getClassName());
		// The popup is built from the very intent the service started, so the title and msg extras
		// it was given are what reach the dialog.
		Activity shown = Robolectric.buildActivity(showMsg.class, popup).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Poker", shadowOf(dialog).getTitle().toString());
		assertEquals("Your turn", shadowOf(dialog).getMessage().toString());
		// The positive button only closes the popup: idle runs the work the click posted to the
		// main looper before finishing is checked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shown.isFinishing());
	}

	@Test
	public void showMsgPlayStartsTheGame() {
		Intent popup = new Intent(app, showMsg.class).putExtra("title", "Poker").putExtra("msg", "Your turn");
		Activity shown = Robolectric.buildActivity(showMsg.class, popup).setup().get();
		// Here the negative button is the play button: it must start the game activity with
		// FLAG_ACTIVITY_NEW_TASK and finish the popup.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals(CustomUnityPlayerActivity.class.getName(), game.getComponent().getClassName());
		assertTrue((game.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void pushWithScreenOnShowsIconToast() throws Exception {
		push("com.other", true);
		assertNotNull(notifications.getNotification(0));
		// With the screen on no popup is started; the toast is then waited for, because the
		// service posts it to the main looper from its worker thread.
		assertNull(shadowOf(app).getNextStartedActivity());
		LinearLayout view = (LinearLayout) latestToast().getView();
		// The toast's custom view holds the message text as its second child.
		assertEquals("Your turn", ((TextView) view.getChildAt(1)).getText().toString());
	}

	@Test
	public void screenOffPushesWithNoTaskListedEachOpenTheirOwnPopup() throws Exception {
		// No onTop call here, so the running-task list stays unset; each delivery must still start
		// its own popup with that push's message, checked before the next push arrives.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		for (String message : new String[] { "Your turn", "Game over" }) {
			deliver(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message));
			assertEquals(message, shadowOf(app).getNextStartedActivity().getStringExtra("msg"));
		}
	}

	@Test
	public void pushWithTheGameOnTopPostsNothing() throws Exception {
		// The app's own package on top means the game is in front, so neither a notification nor a
		// popup may appear, even with the screen off.
		push(app.getPackageName(), false);
		assertEquals(0, notifications.size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
