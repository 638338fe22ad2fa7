/*
 * Shows the splash layout, creates the local database tables on first launch, and starts a version
 * check. On resume, Chinese-language devices see an HTML popup in a WebView with a JavaScript
 * bridge, unless a stored flag turns it off. Other devices go straight to the permission check.
 * The permission check either schedules SplashNavigationTask or opens the permission info screen.
 * Timer callbacks run off the UI thread, so view work is posted back to the WebView.
 */
package com.eldazo.tfit.controller;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.core.content.PermissionChecker;

import app.scanlog.BlockPolicy;
import app.scanlog.BlockUtils;
import app.scanner.db.ScannerDbHelper;
import app.ui.update.VersionCheckTask;
import web.bridge.WebBridge;
import app.ui.timer.SplashNavigationTask;

import com.eldazo.tifit.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity {
	public ScannerDbHelper dbHelper = null;

	/**
	 * Every permission in this array must be granted before the app moves on from the splash
	 * screen.
	 */
	public String[] requiredPermissions = new String[] { 
					Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_FINE_LOCATION
	};

	public Context context = this;
	public Activity activity = this;
	/**
	 * Delay before the popup or the permission screen is shown. Navigation when permissions are
	 * granted uses a fixed 2000 ms instead.
	 */
	public int delayMillis = 1000;
	public WebView webView = null;
	public Handler handler = null;
	public ImageView splashImageView = null;
	public SQLiteDatabase database = null;
	public ImageView splashImage;

	/**
	 * Set at the very start of onCreate so other code can reach the live splash activity.
	 */
	public static SplashActivity instance;
	
	@SuppressLint({ "SetJavaScriptEnabled", "WrongConstant", "RestrictedApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		instance = this;

		super.onCreate(savedInstanceState);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.recp_splash);
		this.splashImage = (ImageView) findViewById(R.id.splash_img);
		splashImage.bringToFront();
		
        this.webView = (WebView)findViewById(R.id.webview);
        
    	// Table creation runs once. All create queries execute and then the flag becomes Y. If no
    	// database is returned, the flag stays N and creation is tried again on the next launch.
    	String isDBCreate = BlockUtils.getString(context, "isDatabaseCreate", "N");
        if(isDBCreate.equals("N")) {
        	this.dbHelper = new ScannerDbHelper(context);
        	database = dbHelper.getReadableDatabase();
        	if(database != null) {
        		for (int i = 0 ; i < BlockPolicy.createQueries.length ; i++) {
        			database.execSQL(BlockPolicy.createQueries[i]);
        		}
        		BlockUtils.putString(this.context, "isDatabaseCreate", "Y");
        	}
        }

		new VersionCheckTask(activity).execute();

	
	}

	@Override
	public void onResume() {
		super.onResume();

		String language = getResources().getConfiguration().locale.getLanguage();

		try {
			// Matches any language code that contains zh.
			if (language.indexOf("zh") > -1) {

				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						// The TimerTask runs on a timer thread, so the view changes are posted to
						// the UI thread through the WebView.
						webView.post(new Runnable() {
							public void run() {
								// popupFirst defaults to true, so the popup shows until something
								// stores false.
								if (BlockUtils.getBoolean(context, "popupFirst", true)) {
									webView.setVisibility(View.VISIBLE);
								} else {
									webView.setVisibility(View.GONE);
								}
								
								if (BlockUtils.getBoolean(context, "popupFirst", true)) {
									webView.setWebViewClient(new SplashWebViewClient());
									WebSettings settings = webView.getSettings();
									settings.setJavaScriptEnabled(true);
									settings.setDomStorageEnabled(true);
									settings.setDatabaseEnabled(true);
				            		webView.getSettings().setAllowFileAccess(false);
				                		webView.getSettings().setAllowFileAccessFromFileURLs(false);
				                    	webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				                    	webView.getSettings().setAllowContentAccess(true);
				                    	webView.getSettings().setAllowFileAccess(false);
				                		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				                		webView.getSettings().setLoadWithOverviewMode(true);
				                		webView.getSettings().setUseWideViewPort(true);
				                		webView.getSettings().setBuiltInZoomControls(true);
				                		webView.getSettings().setDisplayZoomControls(false);
				                		webView.clearCache(true);
					        			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
					                	webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					                	webView.getSettings().setTextZoom(100);
									
									// The handler is created inside the posted runnable, so it is
									// bound to the UI thread's looper and shared with the bridge.
									handler = new Handler();
									// Page scripts call into WebBridge under the name
									// htmlEventHandler.
									webView.addJavascriptInterface(new WebBridge(activity, context, handler, webView), "htmlEventHandler");
									
							        splashImageView = (ImageView)findViewById(R.id.splash_img);
							        // The splash image is hidden so the popup page is not covered.
							        splashImageView.setVisibility(View.GONE);

									webView.loadUrl("file:///android_asset/tfit/tfit_tencent_popup.html");
								} else {
									// Permission
							        if (hasRequiredPermissions()) {
							        	// Same outcome as the non-Chinese path, reached after the
							        	// delay and only when the popup is turned off.
							        	TimerTask navigationTask = new SplashNavigationTask(SplashActivity.this);
							            Timer timer = new Timer();
							    		timer.schedule(navigationTask, 2000);
							        } else {
							            Intent intent = new Intent(context, PermissionInfoActivity.class);
							      		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							            startActivity(intent);
							    		finish();
							        }
								}
							}
						});
					}
				};
				
				Timer timer = new Timer();
				timer.schedule(task, delayMillis);
			} else {
				// Other languages
		        if (hasRequiredPermissions()) {

		        	TimerTask navigationTask = new SplashNavigationTask(this);
		            Timer timer = new Timer();
		    		timer.schedule(navigationTask, 2000);
		        } else {
					// Missing permissions send the user to the info screen after delayMillis, and
					// the splash screen is finished.
					TimerTask task = new TimerTask() {
						
						@Override
						public void run() {							
				            Intent intent = new Intent(context, PermissionInfoActivity.class);
				      		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            startActivity(intent);
				    		finish();
						}
					};
					Timer timer = new Timer();
					timer.schedule(task, delayMillis);
		        }
			}
		} catch(Exception e) {
	          // Any exception during scheduling is only logged, which leaves the splash screen in
	          // place.
	          Log.e("SplashActivity", e.toString());
		}
	}

	/**
	 * Checks every permission without stopping early and returns true only if all are granted. An
	 * empty array returns true.
	 */
	public boolean hasRequiredPermissions() {
		Log.e("haveRequiredPermissions", "qwe");
		boolean haveAllPermissions = true;
		
		for (String permission : requiredPermissions) {
			if (PermissionChecker.checkSelfPermission(this, permission) != PermissionChecker.PERMISSION_GRANTED) {
				haveAllPermissions = false;
			}
		}
		
		return haveAllPermissions;
	}
	
	@Override
	public void onBackPressed() {
	    // Back first walks the WebView's history. Only when there is none does it clear qrUrl and
	    // leave.
	    if (webView.canGoBack()) {
	        webView.goBack();
	    } else {
	    	BlockUtils.putString(this.context, "qrUrl", "");
		    super.onBackPressed();
	    }
	}
	
	/**
	 * Routes links from the popup page to other apps or rewrites them, and always reports the URL
	 * as handled.
	 */
	public final class SplashWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Uri uri = Uri.parse(url);
			if (uri.toString().startsWith("mailto:")) {
				startActivity(new Intent(Intent.ACTION_SENDTO, uri));
				return true;
			} else if (uri.toString().startsWith("tel:")) {
				startActivity(new Intent(Intent.ACTION_DIAL, uri));
				return true;
			} else if (url.startsWith("intent:")) {
				try {
					// The component and selector are cleared so the parsed intent resolves only by
					// its package. If that package has no launch intent, its store page opens
					// instead.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					
					if (getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
						startActivity(intent);
					} else {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
						startActivity(marketIntent);
					}
					
					return true;
				} catch (Exception e) {
					e.printStackTrace();
					// Failures still return true, so the WebView never tries to load the raw
					// intent: URL.
					return true;
				}
			} else if(url.indexOf("docs.google.com/gview?embedded=true&url=") == -1 && 
					(url.toLowerCase().substring(url.length() - 4, url.length()).equals(".pdf"))) {
				// Show PDF files through the Google Docs viewer
				url = "http://docs.google.com/gview?embedded=true&url=" + url;
			}
			
			// Outside pages open in an outside app, away from the page's bridge.
			if (url.startsWith("file:///android_asset/")) {
				view.loadUrl(url);
			} else {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
			
			// Because true is always returned, the WebView loads nothing by itself. Asset pages
			// load only through the explicit loadUrl above.
			return true;
		}
	}
}
