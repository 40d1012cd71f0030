package com.zentefen.xzapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        FloatingActionButton fab = findViewById(R.id.fab);

        // Links open inside the WebView, so the menu's back and forward walk its history.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        new FloatingButtonModule(this, fab, webView).setupFloatingButton();

        webView.loadUrl(getBaseUrl());
    }

    /**
     * The site's address, set in the string resource base_url.
     */
    public String getBaseUrl() {
        return getString(R.string.base_url);
    }
}
