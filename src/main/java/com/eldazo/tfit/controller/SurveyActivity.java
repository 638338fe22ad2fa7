/*
 * Collects the user's gender and age bracket from tappable text buttons and stores them, then
 * leaves for the guide or main screen. When opened with isPrivicyCheck set to Y, it only finishes.
 * Stored answers are restored after the listeners are attached, so a returning user can press OK
 * without tapping again. In that case the skip button is hidden and OK is enlarged. Outside the
 * privacy-check mode, the back key needs a second press within a timer window and then kills the
 * process.
 */
package com.eldazo.tfit.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.AppUtils;
import app.scanlog.BlockUtils;
import app.ui.timer.SurveyResetTask;

import com.eldazo.tifit.R;

import java.util.Timer;
import java.util.TimerTask;

public class SurveyActivity extends Activity {
	public Activity activity = this;
	public Context context = this;
	
	public TextView femaleButton = null;
	public TextView maleButton = null;
	
	public Button okButton = null;
	public Button skipButton = null;
	
	/**
	 * Holds F or M once chosen, and stays null until then. The OK handler treats null as
	 * unanswered.
	 */
	public String gender = null;
	/**
	 * Holds a decade string from 10 to 60, or null when unanswered.
	 */
	public String age = null;
	
    /**
     * Marks a first back press. The second press exits only while this is still true.
     */
    public boolean backPressed = false;
    
    public String privacyCheck = null;
    /**
     * Six age buttons, one per decade from 10 to 60.
     */
    public TextView[] ageButtons = new TextView[6];

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.survey_main);

	    ImageView imgView = (ImageView) findViewById(R.id.txt_info_title);
        
    	String lang = BlockUtils.getLanguage(this);
    	
    	// Only en and zh-CN swap the title image. Other languages keep the layout's default image.
    	if (lang.equals("en")) {
    		imgView.setImageResource(R.drawable.survey_en);
		} else if (lang.equals("zh-CN")) {
			imgView.setImageResource(R.drawable.survey_zh);
		}

	    this.privacyCheck = AppUtils.safeString(this.getIntent().getStringExtra("isPrivicyCheck"));
	    this.privacyCheck.equals("Y");

		this.maleButton = (TextView) this.findViewById(R.id.btnMale);
	    this.femaleButton = (TextView) this.findViewById(R.id.btnFemale);
	    
	    for(int i = 0 ; i < this.ageButtons.length ; ++i) {
	    		// The index is turned into a decade string: i = 0 gives "10" and i = 5 gives "60".
	    		// That string also builds the view id name, for example btnAge10, which is
	    		// resolved at runtime.
	    		String newAge = String.valueOf(i + 1) + "0";

	    		this.ageButtons[i] = (TextView) this.findViewById(getResources().getIdentifier("btnAge" + newAge, "id", context.getPackageName()));
	    		// A final copy of the index is captured so each listener highlights its own
	    		// button.
	    		final int index = i;
	    		this.ageButtons[i].setOnClickListener(new View.OnClickListener() {
	    		     @Override
	    		     public void onClick(View v) {
	    		    	 	// Every age button is set back to the unselected colour before the
	    		    	 	// tapped one is darkened, so exactly one age looks selected.
	    		    	 	for(int i = 0 ; i < SurveyActivity.this.ageButtons.length ; ++i) {
	    		    	 		SurveyActivity.this.ageButtons[i].setTextColor(Color.parseColor("#cfcfcf"));
	    		    	 	}

	    		    	    SurveyActivity.this.ageButtons[index].setTextColor(Color.parseColor("#000000"));
	    		    	    SurveyActivity.this.age = newAge;
	    		     }
	    		} );
	    }
	    
	    this.okButton = (Button) this.findViewById(R.id.btnSurveyOk);
	    this.skipButton = (Button) this.findViewById(R.id.btnSurveySkip);
	    
	    this.femaleButton.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		    	    SurveyActivity.this.femaleButton.setTextColor(Color.parseColor("#000000"));
		    	    SurveyActivity.this.maleButton.setTextColor(Color.parseColor("#cfcfcf"));
		    	    SurveyActivity.this.gender = "F";
		     }
	    } );
	    
	    this.maleButton.setOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		    	    SurveyActivity.this.maleButton.setTextColor(Color.parseColor("#000000"));
		    	    SurveyActivity.this.femaleButton.setTextColor(Color.parseColor("#cfcfcf"));
		    	    SurveyActivity.this.gender = "M";
		     }
	    } );
	    
	    if(this.okButton != null) {
	    	   	
		    this.okButton.setOnClickListener(new View.OnClickListener() {
			     @Override
			     public void onClick(View v) {
			    	 // Gender is checked before age, so at most one warning dialog shows per tap.
			    	 // Saving happens only when both are set.
			    	 if(SurveyActivity.this.gender == null) {
			    		AlertDialog.Builder alert = new AlertDialog.Builder(context)
			            .setTitle(context.getString(R.string.abib_survey_pop_tit))
			            .setMessage(context.getString(R.string.earthniq_check_gender))
			            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

			             @Override
			             public void onClick(DialogInterface dialog, int which) {
			              if (dialog != null) {
			               dialog.dismiss();
			              }
			             }
			            });
			
			            alert.create().show();
			    	 } else if(SurveyActivity.this.age == null) {
			    		AlertDialog.Builder alert = new AlertDialog.Builder(context)
			            .setTitle(context.getString(R.string.abib_survey_pop_tit))
			            .setMessage(context.getString(R.string.earthniq_check_age))
			            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {

			             @Override
			             public void onClick(DialogInterface dialog, int which) {
			              if (dialog != null) {
			               dialog.dismiss();
			              }
			             }
			            });
			
			            alert.create().show();
			    	 } else {
						 BlockUtils.putString(SurveyActivity.this.context, "userGender", SurveyActivity.this.gender);
						 BlockUtils.putString(SurveyActivity.this.context, "userAge", String.valueOf(SurveyActivity.this.age));
						 // Records that the user finished the survey. Skipping never writes this
						 // flag.
						 BlockUtils.putBoolean(SurveyActivity.this.context, "firstInputUserInfo", true);		
			    		 
			    		 proceedToMain(SurveyActivity.this);
			    	 }
			     }
		    } );
	    }
	    
	    if(this.skipButton != null) {
		    this.skipButton.setOnClickListener(new View.OnClickListener() {
			     @Override
			     public void onClick(View v) {
			    		// Only the dialog's button proceeds. Dismissing the dialog in any other
			    		// way leaves the user on the survey.
			    		AlertDialog.Builder alert = new AlertDialog.Builder(context)
			            .setTitle(context.getString(R.string.abib_survey_pop_tit))
			            .setMessage(context.getString(R.string.abib_survey_pop_skip))
			            .setNegativeButton(context.getString(R.string.sc_list_confirm), new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
		                    	proceedToMain(SurveyActivity.this);
				            }
			            });
			
			            alert.create().show();
			    	
			     }
		    } );
	    }

	    // Stored values override the nulls only after the listeners exist. An F or M value darkens
	    // the matching button, and any other value darkens neither.
	    this.gender = BlockUtils.getString(this.context, "userGender", null);
	    this.age = BlockUtils.getString(this.context, "userAge", null);
	    
	    if(this.gender != null) {
	    	if(this.gender.equals("F")) {
			    this.femaleButton.setTextColor(Color.parseColor("#000000"));
	    	} else if(this.gender.equals("M")) {
	    		this.maleButton.setTextColor(Color.parseColor("#000000"));
	    	}
	    }
	    
	    if(this.age != null) {
		    for(int i = 0 ; i < this.ageButtons.length ; ++i) {
		    		String newAge = String.valueOf(i + 1) + "0";
		    		// Only an exact decade string such as "30" highlights a button. Any other
		    		// stored value leaves all six unselected.
		    		if(this.age.equals(newAge)) {
		    			this.ageButtons[i].setTextColor(Color.parseColor("#000000"));
		    			break;
		    		}
		    }
	    }
	    
    	// A returning user cannot skip, so OK is resized to 300 by 50 dp, converted to pixels for
    	// this screen's density.
    	if(this.age != null) {
    		this.skipButton.setVisibility(View.GONE);
    			
    		int newWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
    		int newHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

    		android.view.ViewGroup.LayoutParams params = this.okButton.getLayoutParams();
    			
    		params.width = newWidth;
    		params.height = newHeight;
    	}
	}
		
	/**
	 * FirstAppUser defaults to true, so the guide comes first until something stores false. The
	 * survey always finishes, whether or not a next screen was started.
	 */
	public static void proceedToMain(SurveyActivity survey) {
		
		/*
		* Move on to the guide or main screen unless opened for a privacy check
		*/
    		if(!survey.privacyCheck.equals("Y")) {
    	    Intent nextIntent = null;
    		
        	if(BlockUtils.getBoolean(survey.context, "FirstAppUser", true)) {
        		nextIntent = new Intent(survey.context, AppGuideActivity.class);
        	} else {
        		nextIntent = new Intent(survey.context, CustomMainActivity.class);
        	}
        	
    	    survey.startActivity(nextIntent);
    		}
				  
		survey.activity.finish();
	}
	
	// A second back press within two seconds closes the app
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is intercepted only outside the privacy-check mode. In that mode it falls through
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !this.privacyCheck.equals("Y")) {
			if(!this.privacyCheck.equals("Y")) {
	            if (!this.backPressed) {
	                Toast.makeText(this, R.string.finishApp, Toast.LENGTH_SHORT).show();
	                this.backPressed = true;

	                // SurveyResetTask runs on a Timer thread 2000 ms after the first press.
	                TimerTask backTask = new SurveyResetTask(this);
	                Timer timer = new Timer();
	        		timer.schedule(backTask, 2000);
	            } else {
	                overridePendingTransition(0, android.R.anim.fade_out);
	                moveTaskToBack(true);
	                android.os.Process.killProcess(android.os.Process.myPid());
	            }
	        }
            // Returning true consumes the key, so the first press only shows the toast.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
}
