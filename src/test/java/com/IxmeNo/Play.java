package com.IxmeNo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Plays the parts of the system that the tests need: the Unity log, service delivery, the main looper. */
public final class Play {
	/** What the stand-in Unity player was told, in order. */
	public static List<String> unity() {
		List<String> said = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			said.add(item.msg);
		return said;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service with the intent as the system does, and waits until its worker is done. */
	public static <T extends Service> T deliver(Class<T> type, Intent intent) throws InterruptedException {
		T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++)
			Thread.sleep(10);
		idle();
		return service;
	}

	/** Runs the next service intent that the app started. */
	@SuppressWarnings("unchecked")
	public static void runStartedService(Intent intent) throws Exception {
		deliver((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
