/*
 * Shows the bundled open source licenses HTML page in a WebView with JavaScript and zoom enabled,
 * loading it again on every resume. Links whose URL starts with http, which covers https too, are
 * handed to an ACTION_VIEW intent so another app opens them, while other URLs load inside the
 * WebView.
 */
package it.evrovex.apklauncher.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.evrovex.apklauncher.R;

public class ThirdPartSoftwareActivity extends AppCompatActivity {

    WebView contentView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thirdpartsoftware);

        contentView = (WebView) findViewById(R.id.webview);
        contentView.getSettings().setJavaScriptEnabled(true);
        contentView.getSettings().setSupportZoom(true);
        contentView.getSettings().setBuiltInZoomControls(true);

        contentView.setWebViewClient(new MyWebViewClient());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate means the page loads again each time the activity
        // returns to the foreground.
        contentView.loadUrl("file:///android_asset/open_source_licenses.html");
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL is handled and must not load in place;
            // false lets it navigate itself, as for file asset links or a null URL.
            if (url != null && url.startsWith("http")) {
                view.getContext().startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else {
                return false;
            }
        }
    }

}
