package com.quamerix.mipade.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.quamerix.mipade.R;
import com.quamerix.mipade.engine.Magazines;
import com.quamerix.mipade.engine.ScreenSlideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationOverlayTest {

	/** Job 14: over a spread in the reader the overlay fills the link rects of both pages in the link colour, puts media icons on them and flashes. */
	@Test
	public void outlinesSpreadLinksWithIconsAndFlashes() throws Exception {
		Magazines.download("102");
		ScreenSlideActivity r = Magazines.reader("102", "1").setup().get();
		Host.idleUntil(() -> r.getCurrentFragment() != null, 3000);
		AnnotationOverlay overlay = new AnnotationOverlay(r);
		overlay.setSingle(false);
		overlay.setPageNumber(1); // pages 2 (audio | videolink) and 3 (youtube | slideup)
		((ViewGroup) r.getCurrentFragment().getRootView()).addView(overlay);
		Host.idleUntil(() -> overlay.getWidth() > 0, 2000);
		Bitmap bmp = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bmp));

		// the 800x560 pt spread fitted to the width: x0.4, centred; links 64x32 px, 168 px below its top
		int y = (overlay.getHeight() - 224) / 2 + 184;
		int link = 0xFF000000 | Integer.parseInt(r.getString(R.string.kLinkColorR)) << 16
				| Integer.parseInt(r.getString(R.string.kLinkColorG)) << 8 | Integer.parseInt(r.getString(R.string.kLinkColorB));
		for (int x : new int[] {14, 86, 174, 276}) // audio, videolink, youtube, slideup
			assertEquals(link, bmp.getPixel(x, y));
		assertEquals(0, bmp.getPixel(160, y - 40));
		assertNotEquals(link, bmp.getPixel(58, y + 14)); // audio icon
		assertNotEquals(link, bmp.getPixel(204, y)); // movie icon

		Animation in = overlay.getAnimation();
		Transformation t = new Transformation();
		in.getTransformation(0, t);
		in.getTransformation(150, t);
		assertEquals(Integer.parseInt(r.getString(R.string.kLinkColorA)) / 255f / 2, t.getAlpha(), 0.01f);
		in.getTransformation(300, t); // faded in: it fades out after kLinksFadeDelay
		Animation out = overlay.getAnimation();
		out.getTransformation(300, t);
		out.getTransformation(2000, t);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		out.getTransformation(2100, t);
		assertEquals(View.GONE, overlay.getVisibility());
	}
}
