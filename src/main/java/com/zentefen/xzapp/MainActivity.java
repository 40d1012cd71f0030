/*
 * Hosts one WebView that loads the site from the base_url string with JavaScript and DOM storage
 * on, and sends the page's file inputs to FileUploadModule through a WebChromeClient. The WebView
 * and the floating button are handed to FloatingButtonModule for the navigation menu. The upload
 * module is built in onCreate and released in onDestroy.
 */
package com.zentefen.xzapp;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainActivity extends AppCompatActivity {
    /**
     * Set once in onCreate and shared by the chooser callback and onDestroy, so both rely on
     * onCreate having run.
     */
    private FileUploadModule fileUploadModule;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created here, since its activity-result launchers must be registered before the activity
        // starts.
        fileUploadModule = new FileUploadModule(this);

        WebView webView = findViewById(R.id.webView);
        FloatingActionButton fab = findViewById(R.id.fab);

        // Links open inside the WebView, so the menu's back and forward walk its history.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        // The lint warning for enabling JavaScript is silenced by the SuppressLint annotation on
        // this method.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page's file inputs are answered by the upload module.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // Returning true tells WebView that filePathCallback will be answered later, so
                // the module then owns it and must answer it once.
                return fileUploadModule.onShowFileChooser(filePathCallback, fileChooserParams);
            }
        });

        new FloatingButtonModule(this, fab, webView).setupFloatingButton();

        // Loaded last, so the clients and the button set above already handle the first page.
        webView.loadUrl(getBaseUrl());
    }

    @Override
    protected void onDestroy() {
        // Runs before the superclass teardown while the activity is still usable.
        fileUploadModule.cleanup();
        super.onDestroy();
    }

    /**
     * The site's address, set in the string resource base_url.
     */
    public String getBaseUrl() {
        return getString(R.string.base_url);
    }
}
