/*
 * Launches each game's main activity with a launcher intent and follows it through a full
 * lifecycle. Along the way it checks the Unity player view, the broadcast receivers the activity
 * registers and the order of calls the player logs. assertStarts holds all the checks, and the two
 * tests run it once per game activity.
 */
package com.IxmeNo;

import static com.IxmeNo.Play.unity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Each game starts as Android launches it: its main activity, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	static void assertStarts(Class<? extends Activity> game) {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), game.getName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(game, launch).setup();
		// The player must be the first child of the content frame and must fill it in both
		// directions.
		View player = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(player instanceof UnityPlayer);
		// UnityPlayer.currentActivity is static and must point to the activity just built.
		assertSame(controller.get(), UnityPlayer.currentActivity);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
		// These three receivers feed the values that UnityCallsTest reads back through
		// GetServiceInfo.
		for (String action : new String[] { ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_BATTERY_CHANGED,
				WifiManager.RSSI_CHANGED_ACTION })
			assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));

		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Setup logs init and resume, focus logs windowFocusChanged true, and configurationChange
		// logs the landscape orientation set above as 2. Each pause logs pause, and stop together
		// with destroy add only the single quit line.
		controller.windowFocusChanged(true).pause().resume().configurationChange(landscape).pause().stop().destroy();
		assertEquals(Arrays.asList("init gles 1", "resume", "windowFocusChanged true", "pause", "resume",
				"configurationChanged 2", "pause", "quit"), unity());
	}

	@Test
	public void pokerStarts() {
		assertStarts(com.IxmeNo.Poker.CustomUnityPlayerActivity.class);
	}

	@Test
	public void badukiStarts() {
		assertStarts(com.IxmeNo.Baduki.CustomUnityPlayerActivity.class);
	}
}
