/*
 * Starts ActWebPage with a URL in the ActWall.WEB_LINK extra and checks, through Robolectric's
 * WebView shadow, which URL was loaded. Nothing actually loads, so the test calls the installed
 * WebViewClient's onPageStarted and onPageFinished itself and reads the spinner's visibility after
 * each call.
 */
package com.quamerix.mipade.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.quamerix.mipade.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActWebPageTest {

	/** The WEB_LINK extra is loaded; the spinner shows while a page loads and hides when it is done. */
	@Test
	public void loadsLinkWithSpinner() {
		String url = "http://127.0.0.1:8765/site";
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActWebPage.class).putExtra(ActWall.WEB_LINK, url);
		ActWebPage page = Robolectric.buildActivity(ActWebPage.class, i).setup().get();
		WebView web = page.findViewById(R.id.wall_web_view);
		View spinner = page.findViewById(R.id.wall_web_view_spinner);
		// The shadow records the last loadUrl call, so this shows the extra was passed on
		// unchanged.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// This is the client the activity installed; calling it directly moves the spinner without
		// any network.
		shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertEquals(View.GONE, spinner.getVisibility());
	}
}
