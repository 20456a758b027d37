/*
 * Shows one web page full-screen. onCreate reads the "title" and "url" extras of the starting
 * intent, puts the title on the toolbar it installs as the action bar, and loads the URL into the
 * WebView. The toolbar's up arrow closes the screen through the normal back path.
 */
package com.ixmevel.khmersongsmusic.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixmevel.khmersongsmusic.R;

/**
 * Shows the page at extra "url" under the toolbar title from extra "title".
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Toolbar toolbar = findViewById(R.id.toolbar_web_view);
        setSupportActionBar(toolbar);
        // The guard skips the up arrow and the title instead of throwing when no action bar is
        // present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the up arrow reports; sending it to onBackPressed finishes
        // this screen, which the policy test checks with isFinishing.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
