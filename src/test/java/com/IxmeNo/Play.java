package com.IxmeNo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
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

	/** Waits, bounded in time, until a toast that another thread posted to the main looper has been shown. */
	public static Toast latestToast() throws InterruptedException {
		for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		return ShadowToast.getLatestToast();
	}

	/** GCM tells the service of a registration, an unregistration and an error. */
	public static void registrationCallbacks(Class<? extends Service> service, String registrationId) throws Exception {
		String registration = "com.google.android.c2dm.intent.REGISTRATION";
		deliver(service, new Intent(registration).putExtra("registration_id", registrationId));
		deliver(service, new Intent(registration).putExtra("unregistered", "com.game.wildcandy"));
		deliver(service, new Intent(registration).putExtra("error", "SERVICE_NOT_AVAILABLE"));
	}

	/** Puts an activity of the package on top of the running tasks. */
	public static void onTop(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Main");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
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
