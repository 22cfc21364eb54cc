package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for GCM's client library and for the GCM server, neither of which can be had here.
 * register() plays the server: it makes a new registration id and hands it to the app's services
 * that handle the REGISTRATION intent; unregister() clears the id and tells those services so.
 */
public final class GCMRegistrar {
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("GCM needs API level 8 or higher");
	}

	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("The manifest does not declare " + permission);
		}
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString("regId", regId).commit();
	}

	public static void register(Context context, String... senderIds) {
		deliver(context, "registration_id", UUID.randomUUID().toString());
	}

	public static void unregister(Context context) {
		setRegistrationId(context, "");
		deliver(context, "unregistered", context.getPackageName());
	}

	private static void deliver(Context context, String extra, String value) {
		Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK)
				.setPackage(context.getPackageName()).putExtra(extra, value);
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0))
			context.startService(new Intent(intent).setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
