/*
 * Checks under Robolectric that Back on the catalogue closes every open screen of the hierarchy,
 * not only the catalogue itself, with a PDF info screen open beside it.
 */
package com.quamerix.mipade.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActBase1Test {

	/** The catalogue's Back broadcasts "close the app" and every open screen of the hierarchy finishes. */
	@Test
	public void closeTheAppFinishesEveryScreen() throws Exception {
		// Started before the screens are built, so any request they make during setup finds the
		// server listening.
		StandInServer.start(8765);
		final Activity catalogue = Robolectric.buildActivity(ActCatalogue.class).setup().get();
		Intent info = new Intent(RuntimeEnvironment.getApplication(), ActPdfInfo.class).putExtra("pdf_path", "/none.pdf");
		final Activity pdfInfo = Robolectric.buildActivity(ActPdfInfo.class, info).setup().get();
		// Both screens must be open first; otherwise the final check would pass without Back doing
		// anything.
		assertFalse(catalogue.isFinishing() || pdfInfo.isFinishing());
		catalogue.onBackPressed();
		// The screens may finish only after the main looper handles the broadcast, so this polls
		// for up to 5000 ms instead of asserting at once.
		assertTrue(Host.idleUntil(() -> catalogue.isFinishing() && pdfInfo.isFinishing(), 5000));
	}
}
