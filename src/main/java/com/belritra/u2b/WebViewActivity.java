/*
 * Activity that only sets activity_webview as its content view and adds no behaviour of its own.
 */
package com.belritra.u2b;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
    }
}
