/*
 * Shows the URL from the ActWall.WEB_LINK extra in a full-screen WebView with JavaScript and the
 * wide viewport enabled, and a spinner visible while each page loads.
 */
package com.quamerix.mipade.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quamerix.mipade.R;

public class ActWebPage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to come first.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); //Removes Title bar
        final ProgressBar mSpinner;
		String WEB_LINK = getIntent().getStringExtra(ActWall.WEB_LINK);
		setContentView(R.layout.act_web_page);

        mSpinner = (ProgressBar) findViewById(R.id.wall_web_view_spinner);
		WebView webView = (WebView) findViewById(R.id.wall_web_view);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);

        // With a WebViewClient set, links stay inside this WebView. The spinner is shown on each
        // page start and hidden on each finish.
        webView.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mSpinner.setVisibility(View.VISIBLE);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                mSpinner.setVisibility(View.GONE);
            }
        });
		
		webView.loadUrl(WEB_LINK);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_act_web_page, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
