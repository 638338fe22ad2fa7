/*
 * Settings menu: sound and vibration switches, the version line and store-update row, the guide,
 * user info, terms and privacy pages, and admin mode entry and logout. The switches are stored
 * under SoundAlarm and VibrateAlarm through BlockUtils, and the admin state comes from
 * adminModeVisible, which onCreate reads once. To enter admin mode, the admin icon is tapped five
 * times within five seconds of the first tap, and a sixth tap opens AdminModeActivity.
 * adminTapCount is shared by the tap handler, the Timer that resets it and onResume. Later blocks
 * in onCreate overwrite ADMIN_YN and the logout listener, so the final values come from the last
 * block that runs.
 */
package com.eldazo.tfit.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.scanlog.BlockUtils;

import com.eldazo.tifit.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 사용자 설정 화면
 */
public class MenuActivity extends Activity {

    public Activity activity = null;
    public Context context = null;

    public LinearLayout appUpdateLayout = null; 		// 앱업데이트 클릭
    public LinearLayout appGuideLayout = null; 		// 앱가이드 클릭

    public LinearLayout userInfoLayout = null; 		//사용자 정보 클릭

    public LinearLayout logoutLayout = null; 			// 관리자 모드 로그아웃
    public FrameLayout logoutSplitLayout = null; 		// 관리자 모드 로그아웃 구분선

    public ImageButton backButton = null;            // 뒤로가기
    public ImageView adminMenuButton = null; 		// 관리자 메뉴
    public TextView adminTitle = null; 				// 관리자 타이틀
    public TextView adminInfo = null; 				// 관리자 정보
    /**
     * Counts admin icon taps in the current five-second run. It is reset to 0 by the Timer and by
     * onResume.
     */
    public int adminTapCount = 0; 					// 관리자 클릭 수

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        context = this;

        setContentView(R.layout.tfit_menu);

        Switch swtSound = (Switch) findViewById(R.id.swtSound);
        swtSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the new state on every toggle, including the setChecked(true) calls
                // below, which fire this listener because it is attached first.
                BlockUtils.setBoolean(isChecked?context:context, "SoundAlarm",isChecked? true: false );
            }
        });

        Switch swtVibrator = (Switch) findViewById(R.id.swtVibration);
        swtVibrator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BlockUtils.setBoolean(isChecked?context:context, "VibrateAlarm", isChecked? true: false );
            }
        });

        // Missing keys default to true, so a fresh install shows both switches on. A stored false
        // leaves the switch in its layout state.
        if(BlockUtils.getBoolean(context, "SoundAlarm", true)) {
            swtSound.setChecked(true);
        }

        if(BlockUtils.getBoolean(context, "VibrateAlarm", true)) {
            swtVibrator.setChecked(true);
        }

        TextView txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
        String version = new StringBuilder("Ver ")
                .append(BlockUtils.getAppVersion(context))
                .toString();

        // With MarketVersion "Y" the text becomes "Ver <app version> (<MarketVersionInfo>)";
        // otherwise it is the app version alone.
        if(BlockUtils.getString(context, "MarketVersion", "N").equals("Y")) {
            version += " (" + BlockUtils.getString(context, "MarketVersionInfo", "") + ")";
        }

        txtAppVersion.setText(version);

        appUpdateLayout = (LinearLayout) findViewById(R.id.menuAppUpdate);
        // These null checks let a layout without the row still load; tapping the row opens the
        // store page only when MarketVersion is "Y".
        if(appUpdateLayout != null) {
            appUpdateLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // 마켓에 버전 업데이트 있다면 구글 마켓으로 이동
                    if(BlockUtils.getString(context, "MarketVersion", "N").equals("Y")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(new StringBuilder("market://details?id=").append(context.getPackageName()).toString()));
                        activity.startActivity(intent);
                    } else {
                        Toast.makeText(activity, getText(R.string.menu_set_version_desc2), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        appGuideLayout = (LinearLayout) findViewById(R.id.menuAppGuide);

        if(appGuideLayout != null) {
            appGuideLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent(context, AppGuideActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        userInfoLayout=(LinearLayout) findViewById(R.id.menuUserInfo);

        if(userInfoLayout!=null){
            userInfoLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent(context, SurveyActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // SurveyActivity receives isPrivicyCheck set to "Y".
                    intent.putExtra("isPrivicyCheck","Y");
                    startActivity(intent);
                }
            });
        }

        backButton = (ImageButton) findViewById(R.id.btnMenuBack);
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        // 관리자 메뉴 설정
        adminMenuButton = (ImageView) findViewById(R.id.btnAdminMenu);
        // The admin icon is forced visible whatever the layout sets.
        adminMenuButton.setVisibility(View.VISIBLE); // 보임
        adminMenuButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Taps count only while admin mode is off; when it is on, the icon does nothing.
                if(!BlockUtils.getBoolean(context, "adminModeVisible", false)) {
                    // Trace: taps one to five raise the count from 0 to 5, and the sixth tap sees
                    // 5 and opens AdminModeActivity. The count is not reset here; onResume clears
                    // it when the menu returns to the front.
                    if(adminTapCount == 5) { // 카운트가 5이면 관리자 모드 진입
                        Intent intent = new Intent(context, AdminModeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        // Only the first tap of a run starts a Timer, so the window is measured
                        // from that tap and later taps add no timers.
                        if (++adminTapCount == 1) {
                            final Timer timer = new Timer();
                            final TimerTask task = new TimerTask() {

                                @Override
                                public void run() {
                                    // Runs on the Timer thread, not the UI thread, and then ends it.
                                    adminTapCount = 0; // 5초후 카운트 초기화
                                    timer.cancel();
                                }
                            };

                            // Five seconds after the first tap the count returns to 0 and a new
                            // run must begin.
                            timer.schedule(task, 5000);
                        }
                    }
                }
            }
        });

        adminTitle = (TextView) findViewById(R.id.txt_menu_admin_title);
        adminInfo = (TextView) findViewById(R.id.txt_menu_admin_info);
        logoutLayout = (LinearLayout) findViewById(R.id.menuLogout);
        logoutSplitLayout = (FrameLayout) findViewById(R.id.menuLogoutSplit);

        // This listener is the one used while admin mode is off. It opens AdminModeActivity when
        // adminInfo is visible and otherwise turns admin mode off and resets the texts. When
        // adminModeVisible is true, the block below replaces it.
        logoutLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if(adminInfo.getVisibility() == View.VISIBLE) { // 관리자 모드 진입
                    Intent intent = new Intent(context, AdminModeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else { // 관리자 모드 로그아웃
                    BlockUtils.setBoolean(context, "adminModeVisible", false);
                    adminTitle.setText(R.string.admin_pass_code_desc);
                    adminInfo.setText(R.string.earthniq_adminmenu);
                    adminInfo.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sets the admin title and info text from the stored flag. The ADMIN_YN written here is
        // overwritten by the next block, which leaves it "Y" when admin mode is on and "N" when it
        // is off.
        if(BlockUtils.getBoolean(context, "adminModeVisible", false)) {
            BlockUtils.setString(context, "ADMIN_YN", "N");
            adminTitle.setText(R.string.menu_set_logout);
            adminInfo.setVisibility(View.GONE);
        } else {
            BlockUtils.setString(context, "ADMIN_YN", "Y");
            adminTitle.setText(R.string.passcode_title);
            adminInfo.setText(R.string.earthniq_adminmenu);
            adminInfo.setVisibility(View.VISIBLE);
        }

        // With admin mode on, this shows the logout row and divider and attaches a listener that
        // turns admin mode off and hides them. The admin camera on CustomMainActivity then
        // disappears on that screen's next onResume.
        if(BlockUtils.getBoolean(context, "adminModeVisible", false)) {
            BlockUtils.setString(context, "ADMIN_YN", "Y");
            logoutSplitLayout.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.VISIBLE);


            logoutLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    // This does not touch adminTitle or adminInfo, so they keep their admin-on
                    // text until the screen is created again.
                    BlockUtils.setBoolean(context, "adminModeVisible", false);
                    BlockUtils.setString(context, "ADMIN_YN", "N");
                    logoutSplitLayout.setVisibility(View.GONE);
                    logoutLayout.setVisibility(View.GONE);

                }
            });
        } else {
            BlockUtils.setString(context, "ADMIN_YN", "N");
            logoutSplitLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
        }

        // getLanguage returns only the language part, such as zh for both zh_CN and zh_TW locales,
        // so any Chinese locale shows the Tencent layer.
        String language = getResources().getConfiguration().locale.getLanguage();

        LinearLayout tencentLayer = (LinearLayout) findViewById(R.id.tencentLayer);
        if( language.indexOf("zh") >-1 ) {
            tencentLayer.setVisibility(View.VISIBLE); //텐센트 맵사용 여부에 대한 레이어
        } else {
            tencentLayer.setVisibility(View.GONE);
        }

        //이용약관 보이기
        TextView userCnt =(TextView) findViewById(R.id.userCnt);
        userCnt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, WebViewActivity.class);
                // Both policy pages open WebViewActivity and pass it a relative page path in the
                // url extra.
                intent.putExtra("url","tfit/termsOfUse.html");
                startActivity(intent);
            }
        });

        //개인정보보이기
        TextView infoPolicy =(TextView) findViewById(R.id.infoPolicy);
        infoPolicy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url","tfit/privacyPolicy.html");
                startActivity(intent);
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and simply finishes, the same as the back arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the tap count whenever the menu returns to the front, for example after
        // AdminModeActivity is cancelled, so another full run of taps is needed.
        adminTapCount = 0;
    }

}
