/*
 * Shows a bundled HTML asset, chosen by the "fileName" intent extra, in a WebView added at
 * runtime, with an animated banner image that opens an external link when tapped. onCreate builds
 * the WebView and calls checkInternetAndPullData, which loads the asset only while a network is
 * active and otherwise shows a placeholder with a retry button that repeats the check. loadPageUrl
 * applies cookie and WebView settings, then installs two clients that switch between the
 * placeholder and the page. The loadFailed flag is shared by these clients: the error callback
 * sets it so that progress updates keep the page hidden. Links to the same asset stay in the
 * WebView, and all other links go to external apps.
 */
package com.lorrovan.tips;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    WebView webViewPage;
    LinearLayout layoutWebView;
    String fileName;
    ImageView imageViewCustomBanner;
    /**
     * Set by onReceivedError and cleared by onPageStarted; while it is true, onProgressChanged
     * does not reveal the WebView.
     */
    boolean loadFailed;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created in code rather than inflated, then sized to fill layout_webview before being
        // added to it.
        webViewPage = new WebView(this);
        layoutWebView = findViewById(R.id.layout_webview);

        imageViewCustomBanner = findViewById(R.id.imageView_banner_custom);
        imageViewCustomBanner.setOnClickListener(this);


        webViewPage.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layoutWebView.addView(webViewPage);

        fileName = getIntent().getStringExtra("fileName");

        checkInternetAndPullData();


        // The current time in milliseconds is appended as a query value, for example
        // "?cache=false&id=123456", so each launch requests a different URL and avoids cached
        // copies; asGif makes Glide decode it as an animation.
        Glide.with(this).load(getString(R.string.custom_banner_second_url) + "?cache=false&id=" + (String.valueOf(new Date().getTime()))).asGif().into(imageViewCustomBanner);

    }

    /**
     * Both branches hide the WebView and show the placeholder. The connected branch adds a
     * progress bar and "Loading", and the other branch shows the retry button with a connection
     * message.
     */
    private void checkInternetAndPullData() {
        if (isInternetConnected(getApplicationContext())) {
            webViewPage.setVisibility(View.GONE);
            findViewById(R.id.no_data_internet_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.notification_text)).setText("Loading");
            findViewById(R.id.notification_text).setVisibility(View.VISIBLE);
            loadPageUrl("file:///android_asset/" + fileName + ".html");
        } else {
            webViewPage.setVisibility(View.GONE);
            findViewById(R.id.no_data_internet_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            findViewById(R.id.retry).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.notification_text)).setText("Please check your connection and try again.");
            findViewById(R.id.notification_text).setVisibility(View.VISIBLE);
        }

        // Runs on every call and replaces the previous listener, so a retry repeats the whole
        // connectivity check.
        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkInternetAndPullData();
            }
        });
    }

    /**
     * Settings and clients are applied again on each call, so a retry reconfigures the same
     * WebView before loading.
     */
    public void loadPageUrl(String pageUrl) {


        WebSettings settings = webViewPage.getSettings();

        CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        // Third-party cookie control exists only from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webViewPage, true);
        }
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Cached resources are used by their normal expiry rules.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setSaveFormData(true);
        // Replaces the whole default user-agent string with the single word "Android".
        settings.setUserAgentString("Android");

        settings.setSavePassword(true);
        settings.setSaveFormData(true);

        webViewPage.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // Uses a hardware layer on KitKat and later, and falls back to a software layer on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webViewPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webViewPage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);


        webViewPage.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page clears the failure flag and hides the WebView until the first
                // progress update arrives.
                loadFailed = false;
                webViewPage.setVisibility(View.GONE);
                findViewById(R.id.no_data_internet_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Pages of the bundled file stay in the WebView, everything else opens externally
                if (url.contains(fileName + ".html")) {
                    view.loadUrl(url);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "No app can open this link.", Toast.LENGTH_SHORT).show();
                    }
                }


                // Returning true in both branches means the WebView never handles the navigation
                // by itself; the in-app case is loaded explicitly above.
                return true;
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This overload is called only on API 23 and later, and for failures of any
                // resource, not just the main page, so one failed resource hides the whole page.
                super.onReceivedError(view, request, error);

                loadFailed = true;
                webViewPage.setVisibility(View.GONE);
                findViewById(R.id.no_data_internet_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.retry).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.notification_text)).setText("Please check your connection and try again.");
                findViewById(R.id.notification_text).setVisibility(View.VISIBLE);
            }




        });

        webViewPage.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // This runs on every progress update, so the first update already shows the page,
                // before loading finishes; after a load error the placeholder stays until the next
                // page starts.
                if (!loadFailed) {
                    webViewPage.setVisibility(View.VISIBLE);
                    findViewById(R.id.no_data_internet_layout).setVisibility(View.GONE);
                }
            }

        });
        webViewPage.loadUrl(pageUrl);
    }


    /**
     * Returns true only when an active network exists and reports itself connected;
     * getActiveNetworkInfo returns null when there is none.
     */
    public boolean isInternetConnected(Context context) {
        NetworkInfo networkInfo;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }


    @Override
    public void onClick(View v) {
        // Only the banner registers this activity as its click listener, so only that id is
        // handled.
        switch (v.getId()) {
            case R.id.imageView_banner_custom:
                try {
                    // The target URL comes from a string resource; the catch shows a toast when no
                    // installed app can handle the link.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.custom_banner_click_second_url))));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only passes the change on to the superclass, so the activity adds no handling of its own
        // for new configurations.
        super.onConfigurationChanged(newConfig);

    }

}
