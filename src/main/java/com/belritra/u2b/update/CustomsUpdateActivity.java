/*
 * Reads a VersionModel from the intent, fills the two text views from it and wires two buttons.
 * Both buttons finish the activity, so each launch shows the screen once.
 */
package com.belritra.u2b.update;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belritra.u2b.R;
import com.kcode.lib.bean.VersionModel;

/**
 * Update screen started by the update checker with the newer version (extra "model"): shows its
 * name and notes; Update opens its download link, Cancel closes the screen.
 */
public class CustomsUpdateActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customs_update);

        // No null check: the screen must be started with a VersionModel under "model", or the
        // getters below fail.
        final VersionModel model = (VersionModel) getIntent().getSerializableExtra("model");
        TextView versionView = findViewById(R.id.update_version);
        TextView contentView = findViewById(R.id.update_content);
        versionView.setText(model.getVersionName());
        contentView.setText(model.getContent());

        findViewById(R.id.update_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is opened by whatever app handles ACTION_VIEW for it, and the screen
                // closes right after.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(model.getUrl())));
                finish();
            }
        });
        findViewById(R.id.update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
