/*
 * Shows the scan result and sends the user back to scanning: the close and confirm buttons both
 * start ScanCameraActivity with scanUIType P and CLEAR_TOP, then finish this screen.
 */
package com.eldazo.tfit.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eldazo.tifit.R;

import java.util.Locale;

public class ScanResultActivity extends Activity {
	
    public ImageButton closeButton;
	public Button confirmButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_result_activity);

        String lang = Locale.getDefault().getLanguage();
        TextView secondResultText = (TextView) findViewById(R.id.layout_resulttext_2);
        // The second result text is hidden when the device language is English.
        if ("en".equals(lang)){
            secondResultText.setVisibility(View.GONE);
        }

        this.closeButton = (ImageButton) findViewById(R.id.btn_result_close);
        this.confirmButton = (Button) findViewById(R.id.btn_result_confirm);

        closeButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
	}

    public View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Both buttons fall through to the same action; CLEAR_TOP closes any activities
                // above an existing camera screen in the task instead of stacking a new screen on
                // top.
                case R.id.btn_result_close:
                case R.id.btn_result_confirm:
                    Intent intent = new Intent(getApplicationContext(), ScanCameraActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // for clear top off the activity
                    intent.putExtra("scanUIType", "P");
                    startActivity(intent);

                    finish();

                    break;
                default:
                    break;

            }
        }
    };
}
