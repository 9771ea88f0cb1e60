/*
 * Shows the splash guide only on first use. Otherwise it starts the main activity and finishes at
 * once, before any layout is set. When the last splash is reached, the first-use flag is cleared
 * before the main activity starts, so later launches skip the guide.
 */
package com.belritra.u2b;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belritra.u2b.custom.SplashView;
import com.belritra.u2b.share.SharedPreferencesUtils;

public class GuideActivity extends AppCompatActivity implements SplashView.SplashListener {

    private SplashView splashView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SharedPreferencesUtils.isFirstUse(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_guide);
        splashView = findViewById(R.id.guide_view);
        splashView.setListener(this);
    }

    @Override
    public void onLastSplash() {
        SharedPreferencesUtils.setIsFirstUse(GuideActivity.this,false);
        startActivity(new Intent(GuideActivity.this,MainActivity.class));
        finish();
    }
}
