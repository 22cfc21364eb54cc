/*
 * Shows a pushed title and message in a dialog, turning the screen on and appearing over the lock
 * screen. Close only finishes the activity. Play first starts CustomUnityPlayerActivity and then
 * finishes.
 */
package com.IxmeNo.Poker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

public class showMsg extends Activity {

	public PowerManager.WakeLock wl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These window flags are added before the dialog shows, so the device wakes and the dialog
		// appears over the keyguard.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		// Requires the "title" and "msg" extras that GCMIntentService puts on the intent.
		Bundle bun = getIntent().getExtras();
		String title=bun.getString("title");	
		String msg =bun.getString("msg");
		

			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			
			alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					finish();
				}
			});
			// Play launches the game through a PendingIntent in a new task; if it is canceled, the
			// exception is swallowed and the activity still finishes.
			alertDialog.setNegativeButton("Play", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					Intent popupIntent = new Intent(getApplicationContext(), CustomUnityPlayerActivity.class);
					popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					
					PendingIntent pie = PendingIntent.getActivity(getApplicationContext(), 0, popupIntent, 0);		
					
					try {
						pie.send();
					} catch (PendingIntent.CanceledException e) {

					}
					
					finish();
				}
			});

			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setIcon(R.drawable.app_icon);

			alertDialog.show();
		
	}
}
