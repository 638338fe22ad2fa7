/*
 * Builds the settings screen from a preference XML file and logs the reader engine and rule
 * versions, loading the rules first if none are loaded. Hidden admin controls appear only when a
 * stored flag is set, and tapping the title repeatedly opens the admin activity. While the screen
 * is in front, changes to the sound and vibrate switches are recorded. Those flags go back to the
 * caller in the result intent on back press or when a child activity returns.
 */
package com.eldazo.tfit.controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.scanlog.BlockUtils;
import app.reader.Engine;
import app.rules.RuleEntry;
import app.core.rules.RuleLoader;
import app.core.rules.RuleRegistry;
import app.rules.RuleSet;

import com.eldazo.tifit.R;

import java.util.Timer;
import java.util.TimerTask;

public class ScanSettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final static int REQ__CUSTOM_TONE = 0;
    
    public Context context = null;
    /**
     * Both flags start false and are only ever set to true, so switching a setting off and back on
     * still counts as a change.
     */
    public boolean soundAlarmChanged = false;
    public boolean vibrateAlarmChanged = false;

    /**
     * Counts title taps in the current five-second window. It is reset to 0 by a Timer thread.
     */
    public int titleTapCount = 0;


    @SuppressLint("SourceLockedOrientationActivity")
	@SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        this.addPreferencesFromResource(R.xml.preferences_v4);

        setContentView(R.layout.preferences_main);

        try {
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch(IllegalStateException ise) {
        	// orientation error...
        }

        Engine engine = Engine.getInstance();
        Log.e("ScanPreferenceActivity", "SDK version: 2.8, KB version: " + engine.getVersion());
        Log.e("ScanPreferenceActivity", "KB version: " + engine.getVersion());
        
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("KB rule name selected: ");
        
        RuleLoader ruleLoader = engine.ruleLoader;
        // Rules load lazily, from the path in engine.settings.name, only when the loader holds
        // none yet.
        if(ruleLoader.rules == null) {
            String rulePath = engine.settings.name;
            ruleLoader.load(rulePath);
        }
        RuleSet ruleSet = RuleRegistry.current;
        RuleEntry ruleEntry;
        // Stays Unknown when there is no current rule set or the set has no entry.
        String ruleName="Unknown";
        if(ruleSet != null && (ruleEntry = ruleSet.entry) != null) {
        	ruleName = ruleEntry.ruleName;
		}
        strBuilder.append(ruleName);

        Log.e("ScanPreferenceActivity", strBuilder.toString());
        
        ((ImageButton)findViewById(R.id.btnBack)).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		onBackPressed();
        	}
	    });
	    
	    
	    PreferenceCategory adminPasscode = (PreferenceCategory)this.findPreference("AdminPasscode");
	    PreferenceScreen preferenceScreen = this.getPreferenceScreen();
	   
	    // The admin category is either removed from the screen or given the logout listener, never
	    // both, so the passcode item is wired only when it is shown.
	    boolean visiblePasscode = BlockUtils.getBoolean(this.context, "adminModeVisible", false);
	    
	    if(!visiblePasscode) {
	    	preferenceScreen.removePreference(adminPasscode);
	    } else {
		    this.findPreference("Passcode").setOnPreferenceClickListener(new PasscodeClickListener(this, preferenceScreen, adminPasscode));
	    }
	    
        // Repeated taps on the title within five seconds open the admin mode screen
        ((TextView)findViewById(R.id.txtHeaderTitle)).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View view) {
	            // The flag is re-read on every tap, so once admin mode is visible the taps do
	            // nothing.
	            boolean visiblePasscode = BlockUtils.getBoolean(ScanSettingActivity.this.context, "adminModeVisible", false);
	            
	            if(!visiblePasscode) {
		            // The increment happens in the else branch, so the sixth tap opens the admin
		            // screen. Taps 1 to 5 raise the count from 0 to 5. Until the timer clears it,
		            // every further tap opens the screen again.
		            if(ScanSettingActivity.this.titleTapCount== 5) {
		        	    Intent intent = new Intent(ScanSettingActivity.this.context, AdminModeActivity.class);
		        	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        	    ScanSettingActivity.this.startActivity(intent);
		            } else {
		            	++ScanSettingActivity.this.titleTapCount;
		            	// The reset timer is started only on the first tap, so the window runs
		            	// five seconds from that tap, not from the latest one.
		            	if(ScanSettingActivity.this.titleTapCount == 1) {
		            		TimerTask resetTask = new TimerTask() {
			                    @Override
			                    public void run() {
			                    	ScanSettingActivity.this.titleTapCount = 0;
			                    }
			                };
			                Timer timer = new Timer();
			        		timer.schedule(resetTask, 5000);
		            	}
		            } 
	            }
	        }
	    });
        
        
        Preference appGuide = findPreference("AppGuide");
        appGuide.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                
                Intent guideIntent = new Intent(ScanSettingActivity.this.context, AppGuideActivity.class);
                guideIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(guideIntent);
                return true;
            }
        });
        
        
        Preference userInfo = findPreference("UserInfo");
        
        userInfo.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent surveyIntent = new Intent(ScanSettingActivity.this.context, SurveyActivity.class);
                surveyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // With isPrivicyCheck set to Y, the survey screen only finishes when done and does
                // not move on to the guide or main screen.
                surveyIntent.putExtra("isPrivicyCheck", "Y");
                
                startActivity(surveyIntent);
                return true;
            }
        });
       
        
        String version = "Ver " + BlockUtils.getAppVersion(this.context);
        
        // MarketVersion holds Y only when a newer build is flagged. Any other stored value, or
        // none, counts as false.
        boolean newerOnMarket = BlockUtils.getString(this.context, "MarketVersion", "N").equals("Y");
        
        Preference appVer = this.findPreference("AppVersion");
        
        if(appVer != null) {
        	
        	if(newerOnMarket) {
            	// For example, Ver 1.2 with stored info 1.3 becomes "Ver 1.2 (1.3)".
            	version = version + " (" + BlockUtils.getString(this.context, "MarketVersionInfo", "") + ")"; 
            	appVer.setTitle(version);
        	} else {
        		appVer.setTitle(version);
        	}
        }
        
    }
    
    
	public ScanSettingActivity() {
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				String title = msg.getData().getString("title");
				throw null;
			}
		};
	}
     

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Adds both change flags to the returned data and makes that intent this activity's
		// result.
		data.putExtra("SoundAlarmChanged", soundAlarmChanged);
		data.putExtra("VibrateAlarmChanged", vibrateAlarmChanged);
		
		setResult(RESULT_OK, data);
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
    public void onBackPressed() {
		 // Passes the change flags back to the caller as an OK result before the default back
		 // handling finishes the screen.
		 Intent resultIntent = new Intent();
		 resultIntent.putExtra("SoundAlarmChanged", soundAlarmChanged);
		 resultIntent.putExtra("VibrateAlarmChanged", vibrateAlarmChanged);


		 setResult(RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    // The change flags follow the switches only while this screen is shown.
    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps change callbacks limited to the
        // visible period.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        
        // Not every key is a switch: the passcode logout writes the string ADMIN_YN.
        Object state = sharedPreferences.getAll().get(key);
        Log.e("ScanPreferenceActivity", key + ": " + state);
        
        // Only the two switch keys set flags. Every other key is logged and ignored.
        if(key.equals("SoundAlarm")) {
        	soundAlarmChanged = true;
        } else if(key.equals("VibrateAlarm")) {
        	vibrateAlarmChanged = true;
        }
    }
    
 
}
