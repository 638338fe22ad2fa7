/*
 * Drives a one-at-a-time walk through the runtime permissions in permissionItems, then routes the
 * user onward. onCreate starts the walk with checkPermissions, and each onRequestPermissionsResult
 * callback re-enters it. permissionIndex is the cursor that carries progress between those calls.
 * When a call finishes without prompting, the stored FirstAppUser flag picks between a
 * push-notification consent dialog leading to SurveyActivity and a direct jump to
 * CustomMainActivity.
 */
package com.eldazo.tfit.controller;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.scanlog.BlockUtils;

import androidx.core.content.ContextCompat;

import com.eldazo.tifit.R;

public class PermissionActivity extends Activity {

    public final static int grantedResult = PackageManager.PERMISSION_GRANTED;

    /**
     * Cursor into permissionItems that only grows, so each permission is checked at most once for
     * the life of this object, and one the user denies is not requested again.
     */
    public int permissionIndex = 0;
    /**
     * Array order is prompt order; each entry's string resource is the text of its rationale
     * dialog.
     */
    public final PermissionItem[] permissionItems = {
            new PermissionItem(Manifest.permission.CAMERA, R.string.prompt_camera),
            new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION, R.string.prompt_location)
    };

    /**
     * Pairs a permission name with the message resource shown when the system reports that a
     * rationale is due.
     */
    public class PermissionItem {
        public String permission;
        public int messageRes;
        public PermissionItem(String permission, int messageRes) {
            this.permission = permission;
            this.messageRes = messageRes;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs after each system prompt whatever the outcome; the request code and grant results
        // are ignored, and the walk simply resumes at the cursor.
        checkPermissions();
    }

    // Requests the next missing permission; once none is left, continues to the survey or main screen.
    public final void checkPermissions() {
        boolean prompted = false;
        // Stops at the first missing permission so only one request is in flight. Example: with
        // CAMERA missing and location granted, the first call prompts for CAMERA and leaves the
        // cursor at 1. The callback then finds location granted, moves the cursor to 2 and falls
        // through to routing.
        while (permissionIndex < permissionItems.length && !prompted) {
            final PermissionItem item = permissionItems[permissionIndex];
            final String[] permissions = { item.permission };
            if (ContextCompat.checkSelfPermission(this, item.permission) != grantedResult) {
                prompted = true;
                // The rationale check only exists from API 23 on; when a rationale is due, the
                // request waits until the user taps OK on an explanation dialog that cannot be
                // dismissed.
                if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(item.permission)) {
                    new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.prompt_title)
                            .setMessage(item.messageRes)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    androidx.core.app.ActivityCompat.requestPermissions(PermissionActivity.this, permissions, 999);
                                }
                            }).create().show();
                } else {
                    androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 999);
                }
            }
            // Advances even after prompting, so the next call starts at the following item rather
            // than re-checking this one.
            ++permissionIndex;
        }
        if (!prompted) {

            // A missing flag reads as true, so a fresh install goes to the consent dialog.
            if (BlockUtils.getBoolean(this,"FirstAppUser", true)) {
                try {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(getResources().getString(R.string.app_name));
                    alert.setMessage(getResources().getString(R.string.set_push_msg));

                    // With cancel disabled, the dialog closes only through one of the two buttons,
                    // and both store PushAlarm and open SurveyActivity.
                    alert.setCancelable(false);
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });

                    alert.setPositiveButton(getResources().getString(R.string.set_push_agree),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    BlockUtils.putBoolean(PermissionActivity.this, "PushAlarm", true);

                                    Intent intent = new Intent(PermissionActivity.this,
                                            SurveyActivity.class);

                                    startActivity(intent);

                                    finish();
                                }
                            });

                    alert.setNegativeButton(getResources().getString(R.string.set_push_disagree),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    BlockUtils.putBoolean(PermissionActivity.this, "PushAlarm", false);

                                    Intent intent = new Intent(PermissionActivity.this,
                                            SurveyActivity.class);
                                    startActivity(intent);

                                    finish();
                                }
                            });
                    alert.create();
                    alert.show();
                } catch (Exception e) {
                    // A failure while building or showing the dialog is only logged, and this
                    // screen stays open with nothing further shown.
                    Log.e("PermissionActivity", e.toString());
                }
            } else {
                Intent intent = new Intent(PermissionActivity.this,
                        CustomMainActivity.class);
                // CLEAR_TOP closes any activities above an already running CustomMainActivity in
                // the task instead of stacking another copy on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                finish();
            }
        }
    }
}
