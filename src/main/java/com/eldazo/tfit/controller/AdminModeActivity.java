/*
 * Admin passcode screen: the typed passcode is hashed with SHA-256 into lowercase hex and posted
 * with a fixed company code through ScannerApiBO, and a successful reply turns admin mode on. The
 * keyboard Done action and the OK button both call the static verifyAdminPassword, which reads
 * passwordInput, activity and context, so onCreate must have set those fields first. On success it
 * writes adminModeVisible and ADMIN_YN through BlockUtils, which MenuActivity and
 * CustomMainActivity read back, and then reopens MenuActivity. The back arrow, Cancel and the Back
 * key only close the screen.
 */
package com.eldazo.tfit.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.scanlog.BlockUtils;
import app.response.ApiResponse;
import app.scanner.ScannerApiBO;

import com.eldazo.tifit.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class AdminModeActivity extends Activity {
    /**
     * Set to this in onCreate; the static verifyAdminPassword reaches the screen's Activity and
     * Context through these fields rather than through its own receiver.
     */
    public Activity activity = null;
    public Context context = null;
    public EditText passwordInput = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        context = this;

        setContentView(R.layout.admin_mode);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btnMenuBack);
        btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });

        passwordInput = (EditText) findViewById(R.id.txtPassword);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE); // 키패드에 완료 표시
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action verifies and is consumed; returning false for any other
                // action leaves it to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    verifyAdminPassword(AdminModeActivity.this);
                    return true;
                }
                return false;
            }
        });


        Button btnCancel = (Button)findViewById(R.id.btnAdminCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button btnOk = (Button)findViewById(R.id.btnAdminOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                verifyAdminPassword(AdminModeActivity.this);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * 검증처리
     */
    public static void verifyAdminPassword(AdminModeActivity activity) {
        // Any exception, including a null status in the response, is logged and the user is told
        // that the check failed.
        try {
            // Precondition: onCreate has run, otherwise passwordInput is null and the outer catch
            // reports a temporary failure.
            String passCode = activity.passwordInput.getText().toString();

            String passwd = null;

            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                // getBytes uses the platform default charset, UTF-8 on Android, so a non-ASCII
                // passcode is hashed as its UTF-8 bytes.
                md.update(passCode.getBytes());
                byte byteData[] = md.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < byteData.length; i++) {
                    // Adding 0x100 forces three hex digits so substring(1) keeps exactly two with
                    // a leading zero: byte 0x0A gives 10+256=266, "10a", then "0a"; byte -1 gives
                    // 255+256=511, "1ff", then "ff".
                    sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
                }

                // SHA-256 yields 32 bytes, so passwd is 64 lowercase hex characters; an empty
                // passcode still produces a full 64-character value.
                passwd = sb.toString();

            }catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // If SHA-256 is unavailable, the request is still sent, with a null passwd.
                passwd = null;
            }

            //비밀번호가 일치한다면 메뉴 진입
            ScannerApiBO bo = new ScannerApiBO(activity.activity, activity.context);

            // The company code is fixed here; only the passcode comes from the user.
            String id =  "TIFIT";
            Log.e("AdminModeActivity", "id : "+id);

            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("cmpnyCd", id);
            params.put("passwd", passwd);

            ApiResponse response = bo.fetchApi(
                    "https://www.service.example/scanmmanager/api/cmpny/confirmCmpnyPwd", params);


            // A null response (no network or no answer) says the check failed and leaves ADMIN_YN
            // as it was.
            if (response != null) {

                String status = response.info.status;
                int count = response.info.count;

                //조회결과성공이고 count가 0보다 클 경우 로그인 시킨다.
                if (status.toUpperCase().equals("S") && count > 0) {
                    // adminModeVisible is the flag MenuActivity and CustomMainActivity read to
                    // show the admin controls.
                    BlockUtils.setBoolean(activity.context, "adminModeVisible", true);
                    BlockUtils.setString(activity.context, "ADMIN_YN", "Y");

                    Intent intent = new Intent(activity, MenuActivity.class);
                    // With CLEAR_TOP, a MenuActivity already in the task is finished along with
                    // everything above it and created again, so its onCreate reads the new admin
                    // state.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);

                    // Finishing here keeps Back from the menu from returning to the passcode
                    // screen.
                    activity.finish(); // AdminModeActivity 종료
                } else {
                    // A reply that fails the check resets only ADMIN_YN; adminModeVisible is left
                    // as it was.
                    BlockUtils.setString(activity.context, "ADMIN_YN", "N");
                    Toast.makeText(activity, activity.getText(R.string.admin_pass_code_err), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, activity.getText(R.string.temporary_failure), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            Log.e("AdminModeActivity", new StringBuilder("checkLoginInfo() : ").append(ex.toString()).toString());
            Toast.makeText(activity, activity.getText(R.string.temporary_failure), Toast.LENGTH_SHORT).show();
        }
    }
}
