package com.kakao.link;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for Kakao's link helper, which is not served: it builds the kakaolink VIEW intent that
 * KakaoTalk answers, from every argument it is given, and starts it.
 */
public class KakaoLink {
	private static final String LINK_URI = "kakaolink://sendurl";

	private final Context context;

	private KakaoLink(Context context) {
		this.context = context;
	}

	public static KakaoLink getLink(Context context) {
		return new KakaoLink(context);
	}

	public boolean isAvailableIntent() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK_URI));
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	public void openKakaoAppLink(Activity activity, String url, String message, String appId, String appVer,
			String appName, String encoding, ArrayList<Map<String, String>> metaInfoArray) {
		try {
			JSONArray metaInfo = new JSONArray();
			for (Map<String, String> info : metaInfoArray)
				metaInfo.put(new JSONObject(info));
			String[] params = { "msg", message, "url", url, "appid", appId, "appver", appVer,
					"appname", appName, "metainfo", new JSONObject().put("metainfo", metaInfo).toString() };
			StringBuilder link = new StringBuilder(LINK_URI);
			for (int i = 0; i < params.length; i += 2)
				link.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], encoding));
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString())));
		} catch (UnsupportedEncodingException | JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
