/*
 * Asks the user for a date range and returns it to the activity that started it. Callers use
 * launch, which stores the header text and request code in static fields that the next instance
 * reads. On resume both fields are refilled with the first of the current month and today,
 * formatted by the date_format resource. The OK button stays clickable while at least one field
 * has text.
 */
package com.galrelix.counters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GetDateActivity extends Activity {

	/**
	 * Static so the values set in launch reach the instance created by startActivityForResult; a
	 * second launch overwrites them.
	 */
	static int requestCode;
	static int headerRes;	
	static long counterId;

	View.OnKeyListener keyListener = new DateKeyListener(this);
	Calendar calendar = Calendar.getInstance();

	@SuppressLint("SimpleDateFormat")
	final String formatDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.date_format));
		return format.format(date);
	}
	
	final void updateButtonState() {
		boolean start = startDate.getText().toString().isEmpty();
		boolean end = endDate.getText().toString().isEmpty();
		// Only two empty fields disable OK: an empty start with a filled end still leaves it
		// clickable.
		okButton.setClickable(!start || !end);
	}
	
	static void launch(Activity parent, int header, int _requestCode) {		
		Intent i = new Intent(parent, GetDateActivity.class);
		headerRes = header;
		requestCode = _requestCode;
		parent.startActivityForResult(i, _requestCode);
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
    	setResult(Activity.RESULT_CANCELED, new Intent());
    	finish();
    }	
	
	TextView header;
	Spinner periodType;
	EditText startDate, endDate;
	Button okButton, cancelButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(MainActivity.portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_get_date);
        header = (TextView)findViewById(R.id.d_header);
        periodType = (Spinner)findViewById(R.id.period_type);
		periodType.setOnItemSelectedListener(new DateRangeSelectedListener(this));
        startDate = (EditText)findViewById(R.id.date_start);
		startDate.setOnKeyListener(keyListener);
		endDate = (EditText)findViewById(R.id.date_end);
		endDate.setOnKeyListener(keyListener);
		okButton = (Button)findViewById(R.id.b_ok);
		okButton.setOnClickListener(new ConfirmDateClickListener(this));
		cancelButton = (Button)findViewById(R.id.b_cancel);
		cancelButton.setOnClickListener(new GetDateCancelClickListener(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		header.setText(headerRes);
		Date date = new Date();
		Date today = new Date();
		// Moves the day to the 1st of the current month, so on the 17th the range runs from the
		// 1st to the 17th.
		today.setDate(1);
		startDate.setText(formatDate(today));
		endDate.setText(formatDate(date));
		updateButtonState();
	}

}
