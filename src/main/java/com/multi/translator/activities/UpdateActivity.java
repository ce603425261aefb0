/*
 * Shows an update prompt whose headline uses a font bundled in the app's assets. The update button
 * opens this app's own store listing through AppUtils.openAppInStore with the package name, and
 * cancel just closes the screen.
 */
package com.multi.translator.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.multi.translator.R;
import com.multi.translator.utilitis.AppUtils;

public class UpdateActivity extends AppCompatActivity {

    TextView newUpdateText;
    Button updateButton;
    Button cancelButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_layout);
        // The font must exist in assets; createFromAsset throws when the file cannot be found.
        Typeface font = Typeface.createFromAsset(getAssets(), "harlow.ttf");
        newUpdateText = (TextView) findViewById(R.id.newupdate);
        newUpdateText.setTypeface(font);

        updateButton = (Button) findViewById(R.id.btn_update);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPackageName targets the installed app itself, so the listing always matches
                // this build's package.
                AppUtils.openAppInStore(UpdateActivity.this, getPackageName());
            }
        });

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateActivity.this.finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back behaves as the default and closes the prompt, just like cancel.
        super.onBackPressed();

    }
}
