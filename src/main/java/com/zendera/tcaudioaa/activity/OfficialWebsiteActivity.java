/*
 * Shows one fixed web page in a WebView with JavaScript enabled and reports load progress through
 * the window's progress feature. onCreate requests that feature before inflating the layout,
 * attaches a chrome client for progress and a view client, loads the page, then swaps in
 * LinkOpeningClient so followed links load in the same view. onKeyDown lets the back key step
 * through the WebView history before normal back handling; the lifecycle overrides only log.
 */
package com.zendera.tcaudioaa.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zendera.tcaudioaa.R;
import com.zendera.tcaudioaa.util.Logger;

public class OfficialWebsiteActivity extends Activity {
    private static String TAG = OfficialWebsiteActivity.class.getSimpleName();
    private static String websiteUrl = "http://soundlab.example/p/player.html";
    WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured by the anonymous clients below, where a bare this would mean the client object
        // rather than the activity.
        OfficialWebsiteActivity activity = this;

        // Window features must be requested before setContentView, otherwise the framework throws.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.activity_officialwebsite);

        webView = (WebView) findViewById(R.id.officialwebsite_webview);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView reports 0 to 100 while Activity.setProgress takes 0 to 10000, so 45
                // becomes 4500.
                activity.setProgress(progress * 100);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.showToast(activity, "로딩오류" + description, Toast.LENGTH_SHORT);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(websiteUrl);

        // Replaces the error-reporting client set above
        webView.setWebViewClient(new LinkOpeningClient());
    }

    @Override
    protected void onDestroy() {

        Logger.logInfo(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Consumes the key only when there is a page to return to; on the first page it falls
        // through and the activity closes as usual.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            ret = true;
        } else
            ret = super.onKeyDown(keyCode, event);

        return ret;
    }

    // Keeps followed links inside the WebView
    private class LinkOpeningClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    @Override
    protected void onPause() {

        Logger.logInfo(TAG, "onPause()");

        super.onPause();
    }

    @Override
    protected void onResume() {

        Logger.logInfo(TAG, "onResume()");

        super.onResume();
    }
}
