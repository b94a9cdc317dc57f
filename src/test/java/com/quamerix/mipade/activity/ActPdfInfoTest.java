/*
 * Opens the PDF info activity on a downloaded magazine's PDF and compares all the text of its
 * content container with an expected listing. The helper runs the activity through the full
 * create, start and resume setup, so the text is read only after the rows are filled. The first
 * test downloads magazine 101 through Magazines, so the PDF exists at the path PathUtils gives.
 * The second test points the activity at a file in that same folder that is not a PDF.
 */
package com.quamerix.mipade.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.quamerix.mipade.R;
import com.quamerix.mipade.engine.Magazines;
import com.quamerix.mipade.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ActPdfInfoTest {

	/**
	 * The path reaches the activity only through the "pdf_path" extra. Host.text returns the
	 * container's texts as newline-ended lines, which is the form the expected strings have.
	 */
	private static String info(String pdf) {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(ctx, ActPdfInfo.class).putExtra("pdf_path", pdf);
		Activity a = Robolectric.buildActivity(ActPdfInfo.class, intent).setup().get();
		return Host.text(a.findViewById(R.id.content_container));
	}

	/** The metadata, page count, encryption and outline of a magazine's PDF, one row each. */
	@Test
	public void listsMetadataPageCountAndOutline() throws Exception {
		Magazines.download("101");
		String pdf = new PathUtils(RuntimeEnvironment.getApplication()).getMagazineFilename("101");
		assertEquals("Title\nAlpine Review\nAuthor\nStand-in publisher\nSubject\nSample magazine 101\n"
				+ "Keywords\nCreator\nProducer\nCreationDate\nModDate\n----- -----\n----- ----- ----- -----\n"
				+ "Page Count\n4\nIs opened\ntrue\nIs encrypted\nfalse\nMountains [page:0]\nValleys [page:2]\n", info(pdf));
	}

	/** A file that is not a readable PDF shows "cant open pdf" and nothing else. */
	@Test
	public void unreadablePdfSaysSo() throws Exception {
		// download returns the magazine folder, so this path names a file in the downloaded folder
		// that is not a PDF.
		String path = Magazines.download("101");
		assertEquals("cant open pdf\n", info(path + "/summary.xml"));
	}
}
