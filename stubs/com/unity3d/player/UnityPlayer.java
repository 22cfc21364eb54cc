package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player, which is not rebuilt here. It is the view the activity
 * shows, and it logs under the tag "Unity" each message sent to the game's scripts and each call
 * the activity makes on it, so that what reaches the game can be read.
 */
public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	private final Bundle settings = new Bundle();

	public UnityPlayer(ContextWrapper context) {
		super(context);
		if (context instanceof Activity)
			currentActivity = (Activity) context;
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}

	public Bundle getSettings() {
		return settings;
	}

	public View getView() {
		return this;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i("Unity", "init gles " + glesMode);
	}

	public void quit() {
		Log.i("Unity", "quit");
	}

	public void pause() {
		Log.i("Unity", "pause");
	}

	public void resume() {
		Log.i("Unity", "resume");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i("Unity", "configurationChanged " + newConfig.orientation);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i("Unity", "windowFocusChanged " + hasFocus);
	}
}
