// Stand-in for RadaeePDF's com.radaee.view.PDFView: used only as a type here.
package com.radaee.view;

/**
 * Empty, unlike Radaee's PDFView, which lays out and draws pages.
 */
public class PDFView {
}
