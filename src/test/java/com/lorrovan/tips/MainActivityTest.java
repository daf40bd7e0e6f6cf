/*
 * Robolectric tests that launch MainActivity the way the launcher does and check its loading,
 * offline retry, link routing, load-error and banner behaviour through view state and Robolectric
 * shadows. A local HTTP server runs once for the whole class, answers every path with the bytes of
 * stubs/banner.gif, and records the last request URI so the banner test can inspect it. Each test
 * starts a fresh activity and checks it through small helper methods.
 */
package com.lorrovan.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "file:///android_asset/tips.html";

    // The banner server's stand-in (README): any path gets stubs/banner.gif.
    private static HttpServer bannerServer;
    /**
     * Volatile because the server's handler thread writes this field while the test thread reads
     * it.
     */
    private static volatile String lastBannerRequest;

    @BeforeClass
    public static void startBannerServer() throws Exception {
        // The path is resolved against the working directory, so a missing file fails every test
        // in the class before any of them runs.
        byte[] gif = Files.readAllBytes(Paths.get("stubs/banner.gif"));
        // Port 8765 must match the link the banner test expects to open, and creation throws if
        // the port is taken. A backlog of 0 asks for the system default.
        bannerServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // The "/" context matches every path, so any banner URL gets the same image. The URI is
        // recorded before the response is sent.
        bannerServer.createContext("/", exchange -> {
            lastBannerRequest = exchange.getRequestURI().toString();
            exchange.getResponseHeaders().set("Content-Type", "image/gif");
            // The length is known up front, so the response is sent with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, gif.length);
            exchange.getResponseBody().write(gif);
            exchange.close();
        });
        bannerServer.start();
    }

    @AfterClass
    public static void stopBannerServer() {
        // A delay of 0 closes open exchanges immediately instead of waiting for them to finish.
        bannerServer.stop(0);
    }

    // Starts MainActivity as the launcher does, from the manifest's launcher intent.
    private static MainActivity start() {
        Context context = RuntimeEnvironment.getApplication();
        // This returns null if the manifest declares no launcher activity, and then putExtra
        // throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup() drives the activity through create, start and resume, so the views are ready and
        // the first load has already begun when this returns.
        return Robolectric.buildActivity(MainActivity.class, launch.putExtra("fileName", "tips")).setup().get();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String notification(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.notification_text)).getText().toString();
    }

    private static void assertRetryPlaceholder(MainActivity activity) {
        assertEquals(View.GONE, activity.webViewPage.getVisibility());
        assertEquals(View.VISIBLE, visibility(activity, R.id.no_data_internet_layout));
        assertEquals(View.GONE, visibility(activity, R.id.progressBar));
        assertEquals(View.VISIBLE, visibility(activity, R.id.retry));
        assertEquals("Please check your connection and try again.", notification(activity));
    }

    private static void assertOpened(MainActivity activity, String url) {
        // This consumes the queued intent, so a second tap has to queue its own. If nothing was
        // started it returns null and the next line throws.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }

    @Test
    public void pageLoadsTheNamedAssetAndShowsOnProgress() throws Exception {
        MainActivity activity = start();
        WebView webView = activity.webViewPage;

        assertEquals("Loading", notification(activity));
        assertEquals(View.VISIBLE, visibility(activity, R.id.progressBar));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // Opening the asset proves tips.html is packaged. Otherwise this throws IOException.
        activity.getAssets().open("tips.html").close();

        // Calling the chrome client directly stands in for the page reporting 10% progress, which
        // is enough to reveal the WebView.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, visibility(activity, R.id.no_data_internet_layout));
    }

    @Test
    public void offlineShowsRetryWhichLoadsThePageOnceOnline() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is how the activity is made to see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = start();

        assertRetryPlaceholder(activity);
        assertNull(shadowOf(activity.webViewPage).getLastLoadedUrl());

        // This restores the original network info captured above, so the retry click finds a
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        activity.findViewById(R.id.retry).performClick();
        assertEquals(PAGE, shadowOf(activity.webViewPage).getLastLoadedUrl());
    }

    @Test
    public void linksToThePageStayAndOthersOpenInTheBrowser() {
        MainActivity activity = start();
        WebView webView = activity.webViewPage;
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A link back into the same page returns true and is loaded in the WebView itself, not
        // handed to another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGE + "#more"));
        assertEquals(PAGE + "#more", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An outside URL also returns true but is sent out as an ACTION_VIEW intent, leaving the
        // WebView's last URL unchanged.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.wikipedia.org/"));
        assertOpened(activity, "https://www.wikipedia.org/");
        assertEquals(PAGE + "#more", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsRetryPlaceholder() {
        MainActivity activity = start();
        WebView webView = activity.webViewPage;
        // Progress is reported first so the WebView is visible, which shows that the error hides
        // it again.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);

        // The request is a bare stub reporting a non-main-frame request, and the error is null.
        // The placeholder still has to appear.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() { return null; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return null; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, null);

        assertRetryPlaceholder(activity);
    }

    @Test
    public void bannerShowsTheGifAndOpensItsLinkOnTap() throws Exception {
        MainActivity activity = start();
        // This polls for up to about 5 seconds (100 × 50 ms), idling the main looper each time so
        // image-loading callbacks posted there can run.
        for (int i = 0; i < 100 && !(activity.imageViewCustomBanner.getDrawable() instanceof GifDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.imageViewCustomBanner.getDrawable() instanceof GifDrawable);
        // The banner must be requested as /banner.gif with cache=false and a numeric id query
        // parameter.
        assertTrue(lastBannerRequest.matches("/banner\\.gif\\?cache=false&id=\\d+"));

        activity.imageViewCustomBanner.performClick();
        assertOpened(activity, "http://localhost:8765/");

        // With no app to open the link, the tap tells the user instead of crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.imageViewCustomBanner.performClick();
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }
}
