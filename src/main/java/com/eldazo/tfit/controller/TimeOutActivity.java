/*
 * Shows the time-over message and routes the user: OK restarts the scan screen, the guide text
 * opens the app guide, and close simply finishes. One listener serves all three views and switches
 * on the clicked view's id.
 */
package com.eldazo.tfit.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldazo.tifit.R;

/**
 * Time-over screen, opened by TimeOutTask when a scan has found nothing for 20 seconds.
 */
public class TimeOutActivity extends Activity {

	public Button timeOkButton;
	public ImageButton timePopCloseButton;
	public TextView timeGuideText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_out);

		this.timeOkButton = (Button) findViewById(R.id.btnTimeOk);
		this.timePopCloseButton = (ImageButton) findViewById(R.id.btnTimePopClose);
		// The guide TextView acts as a link; fromHtml renders the markup held in the string
		// resource.
		this.timeGuideText = (TextView) findViewById(R.id.btnTimeGuide);
		timeGuideText.setText(Html.fromHtml(getString(R.string.scan_time_over_desc2)));

		// clickListener is a field initialiser, so it is already set when onCreate runs even
		// though it is declared below.
		timeOkButton.setOnClickListener(clickListener);
		timePopCloseButton.setOnClickListener(clickListener);
		timeGuideText.setOnClickListener(clickListener);
	}

	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
				// OK scans again; scanFlag is left as the home screen set it.
				case R.id.btnTimeOk:
					intent = new Intent(getApplicationContext(), ScanCameraActivity.class);
					break;
				case R.id.btnTimeGuide:
					intent = new Intent(getApplicationContext(), AppGuideActivity.class);
					break;
				// The close button only closes this screen.
				default:
					finish();
					return;
			}
			// CLEAR_TOP closes activities above an existing instance of the target, so screens do
			// not pile up; finish then removes this one too.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // for clear top off the activity
			startActivity(intent);
			finish();
		}
	};
}
