package com.IxmeNo.Poker;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void pokerStarts() {
		Activity a = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup().get();
		ViewGroup content = a.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		System.out.println(ShadowLog.getLogsForTag("Unity"));
	}
}
