/*
 * Shows a notification title and message in a custom layout without a title bar. The layout and
 * its views are looked up by name at runtime through getIdentifier. For this to work, a layout
 * named alertdialog with the IDs title, message, ok and cancel must exist in this package's
 * resources. OK starts CustomUnityPlayerActivity and closes this screen, while Cancel only closes
 * it.
 */
package com.game.wildcandy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.IxmeNo.Baduki.CustomUnityPlayerActivity;

public class AlertDialogActivity extends Activity {

	private String notiTitle;
	private String notiMessage;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature has to run before setContentView, or the title bar can't be
        // removed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		Log.d("noti", "######### intent : " + intent);
		// The launching intent must carry the extras notiTitle and notiMessage.
		notiTitle = intent.getExtras().getString("notiTitle");
		notiMessage = intent.getExtras().getString("notiMessage");

		Log.d("noti", "notiTitle : " + notiTitle);
		Log.d("noti", "notiMessage : " + notiMessage);

		// getIdentifier returns 0 when no resource has the name, and then setContentView has no
		// layout to inflate.
		int i_alert = getResources().getIdentifier("alertdialog", "layout", this.getPackageName());
		Log.d("otck", "############# i_alert : " + i_alert);
		setContentView(i_alert);

		int i_title = getResources().getIdentifier("title", "id", this.getPackageName());
		int i_message = getResources().getIdentifier("message", "id", this.getPackageName());
		int i_ok = getResources().getIdentifier("ok", "id",this.getPackageName());
		int i_cancel = getResources().getIdentifier("cancel", "id",this.getPackageName());
		
		Log.d("otck", "############# i_title : " + i_title);
		Log.d("otck", "############# i_message : " + i_message);
		Log.d("otck", "############# i_ok : " + i_ok);

		TextView title = (TextView) findViewById(i_title);
		title.setText(notiTitle);

		TextView adMessage = (TextView) findViewById(i_message);
		adMessage.setText(notiMessage);

		Button okButton = (Button) findViewById(i_ok);
		okButton.setOnClickListener(new OkClickListener());
		
		Button cancelButton = (Button) findViewById(i_cancel);
		cancelButton.setOnClickListener(new CancelClickListener());
		
    }

	private class CancelClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Log.d("noti", "@@@@@@ CancelClickListener finish");
			// Closes the screen without opening the game.
			finish();
		}
	};
	
    private class OkClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
    		Log.d("noti", "########## OkClickListener ##########");
            Intent intent = new Intent(AlertDialogActivity.this, CustomUnityPlayerActivity.class);
            // The game activity is started and this screen is finished right away, leaving the
            // game on top.
            startActivityForResult(intent, 0);
            finish();
         }
    };

}
