/*
 * Lets the user into MainActivity only when there is an active network and the phone-state
 * permission is granted, after a two-second splash.
 */
package com.multi.translator.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.multi.translator.R;
import com.multi.translator.utilitis.permission.PermissionGrantedListener;
import com.multi.translator.utilitis.permission.PermissionHelper;

public class SplashActivity extends AppCompatActivity {

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        checkConnectionAndProceed();
    }

    /**
     * With no active network it offers Retry, which runs this check again, or Cancel, which
     * finishes the splash. Otherwise, once the permission is granted, MainActivity opens 2000 ms
     * later and the splash finishes.
     */
    public void checkConnectionAndProceed() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            new AlertDialog.Builder(this).setTitle(R.string.no_internet).setMessage(R.string.please_make_sure).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkConnectionAndProceed();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();


        } else {
            new PermissionHelper(SplashActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}).requestPermissions(new PermissionGrantedListener() {
                @Override
                public void onPermissionsGranted() {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the launch if the splash was closed during the delay, for
                            // example by Back, so MainActivity does not open behind a finished
                            // screen.
                            if (isFinishing()) return;
                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();
                        }
                    }, 2000);

                }
            });


        }
    }
}
