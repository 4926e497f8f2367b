/*
 * Shows the license status screen and lets the user request a license by email. Each resume asks
 * License.isValid and posts the result to the screen through CheckUiUpdater on the UI thread. When
 * the license is not valid, it also shows an error dialog whose callback is a CheckResultTask
 * holding that same result. The listeners built in onCreate each receive this activity. sendEmail
 * composes the request from MainActivity.appKey and the telephony device id.
 */
package com.galrelix.counters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class CheckActivity extends Activity {
	
	TextView helpText, yesText, noText;
	Button helpButton, sendButton;
	// header widgets
	private TextView headerTitle;
	private ImageButton backButton;
	private ImageButton menuButton;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Orientation follows the shared MainActivity.portrait flag at creation time, so a later
		// change to that flag only affects screens created afterwards.
		setRequestedOrientation(MainActivity.portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_license);
		headerTitle = (TextView)findViewById(R.id.header_title);
		headerTitle.setText(R.string.title_activity_license);
		backButton = (ImageButton)findViewById(R.id.b_title_back);
		backButton.setOnClickListener(new CheckBackListener(this));
		menuButton = (ImageButton)findViewById(R.id.b_title_menu);
		menuButton.setVisibility(View.INVISIBLE);
		yesText = (TextView)findViewById(R.id.license_text_yes);
		noText = (TextView)findViewById(R.id.license_text_no);
		sendButton = (Button)findViewById(R.id.b_send_request);
		sendButton.setOnClickListener(new CheckClickListener(this));
		helpText = (TextView)findViewById(R.id.help_text);
		helpButton = (Button)findViewById(R.id.b_help);
		helpButton.setOnClickListener(new HelpClickListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume rather than once in onCreate, so the status is refreshed each
		// time the user comes back to this screen.
		boolean result = License.isValid();
		showLicenseStatus(result);
		if(!result) {
			MessageDialog errmsg = new MessageDialog(getString(R.string.dlg_error_h), getString(R.string.license_text_error), false);
			errmsg.setCallback(new CheckResultTask(this, result));
			errmsg.show(getFragmentManager(), "del_rep");
		}
	}

	/**
	 * Returns true only when the chooser was started; returns false when the device reports no id
	 * or no app can take the send intent.
	 */
	final boolean sendEmail() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		if(deviceId == null) {
			new MessageDialog(getString(R.string.error), getString(R.string.no_dev_id)).show(getFragmentManager(), "no_id");
			return false;
		} else {
			String to = getString(R.string.license_email);
			String subject = getString(R.string.license_subject);
			String message = getString(R.string.email_part1)+"--\n#"+MainActivity.appKey+"#"+deviceId+"#00000000#0#1#\n--\n"+getString(R.string.email_part2);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			try {
			    startActivity(Intent.createChooser(intent, getString(R.string.intent_header)));
			    return true;
			} catch (ActivityNotFoundException ex) {
			    Toast.makeText(CheckActivity.this, getString(R.string.intent_not_found), Toast.LENGTH_SHORT).show();
			    return false;
			}
		}
	}
	
	final void showLicenseStatus(boolean status) {
		// Callable from any thread, since the UI change is posted to the main thread.
		runOnUiThread(new CheckUiUpdater(this, status));
	}
}
