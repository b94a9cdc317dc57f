// Stand-in for RadaeePDF's com.radaee.pdf.Page: annotations and rendering through PDFBox.
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

public class Page {
	// Radaee's annotation type numbers follow the PDF subtype order (0 = unknown).
	private static final List<String> TYPES = Arrays.asList("", "Text", "Link", "FreeText", "Line",
			"Square", "Circle", "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut",
			"Stamp", "Caret", "Ink", "Popup", "FileAttachment", "Sound", "Movie", "Widget", "Screen",
			"PrinterMark", "TrapNet", "Watermark", "3D", "RichMedia");

	private final Document owner;
	private final int index;
	private final PDPage page;
	private final List<PDAnnotation> annots = new ArrayList<PDAnnotation>();

	public static class Annotation {
		private final PDAnnotation annot;

		Annotation(PDAnnotation annot) {
			this.annot = annot;
		}

		public int GetType() {
			return Math.max(0, TYPES.indexOf(annot.getSubtype()));
		}

		/** The URI of a link's URI action, else null. */
		public String GetURI() {
			if (!(annot instanceof PDAnnotationLink))
				return null;
			try {
				PDAction action = ((PDAnnotationLink) annot).getAction();
				return action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
			} catch (Exception e) {
				return null;
			}
		}

		/** [left, bottom, right, top] in PDF user space (y up). */
		public float[] GetRect() {
			PDRectangle r = annot.getRectangle();
			return new float[] { r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY() };
		}
	}

	Page(Document owner, int index) {
		this.owner = owner;
		this.index = index;
		this.page = owner.doc.getPage(index);
		try {
			annots.addAll(page.getAnnotations());
		} catch (IOException e) {
			// no annotations
		}
	}

	public int GetAnnotCount() {
		return annots.size();
	}

	public Page.Annotation GetAnnot(int i) {
		return new Annotation(annots.get(i));
	}

	/**
	 * Does nothing here; Radaee's Close frees the page.
	 */
	public void Close() {
	}

	/** Draws the page over the bitmap's pixels under the matrix (PDF point to bitmap pixel). */
	public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		if (!render(img, mat))
			return false;
		bmp.setPixels(px, 0, w, 0, 0, w, h);
		return true;
	}

	boolean render(BufferedImage img, Matrix mat) {
		// PDFBox draws the crop box with its top left at (0, 0), y down, 1 unit per point; this
		// transform turns that into the matrix's mapping of PDF coordinates.
		PDRectangle box = page.getCropBox();
		AffineTransform at = new AffineTransform(mat.sx, 0, 0, -mat.sy,
				mat.sx * box.getLowerLeftX() + mat.dx, mat.sy * (box.getLowerLeftY() + box.getHeight()) + mat.dy);
		Graphics2D g = img.createGraphics();
		try {
			g.setBackground(Color.WHITE);
			g.transform(at);
			synchronized (owner.doc) {
				owner.renderer.renderPageToGraphics(index, g);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			g.dispose();
		}
	}
}
