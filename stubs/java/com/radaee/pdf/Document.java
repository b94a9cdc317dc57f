// Stand-in for RadaeePDF's com.radaee.pdf.Document: hands on to PDFBox.
package com.radaee.pdf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Document {
	PDDocument doc;
	PDFRenderer renderer;

	public static class Outline {
		private final PDDocument doc;
		private final PDOutlineItem item;

		Outline(PDDocument doc, PDOutlineItem item) {
			this.doc = doc;
			this.item = item;
		}

		private Outline wrap(PDOutlineItem it) {
			return it == null ? null : new Outline(doc, it);
		}

		public String GetTitle() {
			return item.getTitle();
		}

		/** 0-based page index of the destination, -1 if none. */
		public int GetDest() {
			try {
				PDPage page = item.findDestinationPage(doc);
				return page == null ? -1 : doc.getPages().indexOf(page);
			} catch (IOException e) {
				return -1;
			}
		}

		public Outline GetNext() {
			return wrap(item.getNextSibling());
		}

		public Outline GetChild() {
			return wrap(item.getFirstChild());
		}
	}

	/** 0 on success; -1 wrong or missing password, -3 not a readable PDF, -10 file cannot be opened. */
	public int Open(String path, String password) {
		try {
			doc = PDDocument.load(new File(path), password == null ? "" : password);
			renderer = new PDFRenderer(doc);
			return 0;
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (FileNotFoundException e) {
			return -10;
		} catch (IOException e) {
			return -3;
		}
	}

	public boolean IsOpened() {
		return doc != null;
	}

	public void Close() {
		try {
			doc.close();
		} catch (IOException e) {
			// nothing to do
		}
		doc = null;
		renderer = null;
	}

	/** 0 when the document is not open. */
	public int GetPageCount() {
		return doc == null ? 0 : doc.getNumberOfPages();
	}

	public float GetPageWidth(int index) {
		return doc.getPage(index).getCropBox().getWidth();
	}

	public float GetPageHeight(int index) {
		return doc.getPage(index).getCropBox().getHeight();
	}

	/** The raw text of an Info entry ("Title", "CreationDate", ...), "" when absent. */
	public String GetMeta(String tag) {
		String value = doc.getDocumentInformation().getCOSObject().getString(tag);
		return value == null ? "" : value;
	}

	public boolean IsEncrypted() {
		return doc.isEncrypted();
	}

	/** The first root outline item, or null. */
	public Outline GetOutlines() {
		PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
		if (outline == null || outline.getFirstChild() == null)
			return null;
		return new Outline(doc, outline.getFirstChild());
	}

	/** The page at a 0-based index, or null when out of range. */
	public Page GetPage(int index) {
		if (index < 0 || index >= GetPageCount())
			return null;
		synchronized (doc) {
			return new Page(this, index);
		}
	}
}
