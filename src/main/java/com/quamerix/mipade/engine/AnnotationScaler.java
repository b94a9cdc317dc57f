/*
 * Computes a radaee PDF matrix that maps one page, or the left or right page of a two-page spread,
 * into the part of the view currently visible after zoom and scroll. The caller first stores the
 * view's Android transformation values with setMatrixValues. makeLeftMatrix or makeRightMatrix
 * then reads the page size, letterboxes the document into the view, maps the view bounds back
 * through the inverse transformation to find the visible area, and builds the matrix from the fit
 * scale, the zoom and the offset into the document. computeLeft and getRectTop read the rectangles
 * left by the most recent call.
 */
package com.quamerix.mipade.engine;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.radaee.pdf.Document;

public class AnnotationScaler {
	

    private static final String TAG = AnnotationScaler.class.getName();
    private static final float pageSpacing = 0;
    private int mPageNumber;
	private float viewToPdfScale;
	private float documentWidth;
	private float documentHeight;
	
	private Document m_doc;
	
    private View destView = null;
	
	private Bitmap resultBitmap = null;
	
	/**
	 * contains transformations by zoom and scroll
	 */
	private float[] matrixValues;
	
	float rectLeft,rectTop;
	private boolean mSingle;
	/**
	 * whole bounds of currently displayed bitmaps
	 */
	private RectF boundsRect = new RectF();
    private RectF documentRect = new RectF();
    private RectF imageRect = new RectF();
    private Rect imageDestRect = new Rect();

	
	private boolean isInvalid;
	
	private Matrix transformationMatrix = null;
	private Matrix inverseTransformationMatrix = null;
	
	private boolean isRight = false;
	
	private int pageCount;

	public AnnotationScaler( Document doc, View view, boolean isSingle, int pageNumber ) {
		mPageNumber = pageNumber;
		destView = view;
		m_doc = doc;
		mSingle = isSingle;
	}

	public float getDocumentWidth() {
		return documentWidth;
	}
	
	public float getDocumentHeight() {
		return documentHeight;
	}
	
	public synchronized boolean isInvalid() {
		return isInvalid;
	}
	
	public synchronized void setInvalid( boolean invalid ) {
		isInvalid = invalid;
	}

	public void setMatrixValues( float[] values ) {
		matrixValues = values;		
	}
	
	public float[] getMatrixValues() {
		return matrixValues;
	}
	
	public int getPageNumber() {
		return mPageNumber;
	}
	
	/**
	 * The page number given is already the PDF page: in spread mode, the spread's left page.
	 */
	int getPdfPageNumber() {
		return getPageNumber();
	}

    boolean isOdd( int num ) {
        return ( ( num & 1 ) != 0 );
    }

    boolean isEven( int num ) {
        return !isOdd( num );
    }
	
	public Bitmap renderedBitmap() {
		return resultBitmap;
	}

	/**
	 * Letterboxes the document into the view while keeping its aspect ratio. For example, a 600 by
	 * 800 page in a 1000 by 1000 view is 750 wide at full height, so it fits to height with scale
	 * 1.25 and left 125. A 1200-wide spread would be 1500 wide, so it fits to width with scale
	 * about 0.83 and top about 166.7. Returns false while the page or view size is still zero.
	 */
	private boolean fitDocumentRect() {
		if( documentWidth == 0 || documentHeight == 0 ) {
            return false;
        }

		int viewWidth = destView.getWidth();
		int viewHeight = destView.getHeight();
		if( viewWidth == 0 || viewHeight == 0 ) {
            return false;
        }

		float width = documentWidth / documentHeight * viewHeight;
		float height;

		if( width > viewWidth ) {
			// document is wider than the view: fit to width, center vertically
			viewToPdfScale = viewWidth / documentWidth;
			height = documentHeight / documentWidth * viewWidth;
			rectLeft = 0;
			rectTop = (viewHeight - height) / 2;
			width = viewWidth;
		} else {
			// fit to height, center horizontally
			rectTop = 0;
			viewToPdfScale = viewHeight / documentHeight;
			rectLeft = (viewWidth - width) / 2;
			height = viewHeight;
		}
		
		documentRect.set( rectLeft, rectTop, rectLeft + width, rectTop + height );
		// boundsRect is reset to the full view on every call. This makes the inverse mapping in
		// makeMatrix start from the unzoomed bounds instead of compounding earlier results.
		boundsRect.set( 0, 0, viewWidth, viewHeight );
		
		return true;
 	}

    public com.radaee.pdf.Matrix makeLeftMatrix() {
        return makeMatrix(0);
    }

    public com.radaee.pdf.Matrix makeRightMatrix() {
        return makeMatrix(1);
    }

	private com.radaee.pdf.Matrix makeMatrix(int rightOrLeft ) {
        com.radaee.pdf.Matrix matr = null;

		try {

			int pdf_page_number = getPdfPageNumber();

			documentHeight = m_doc.GetPageHeight( pdf_page_number );
			float documentWidthOneSide = m_doc.GetPageWidth( pdf_page_number );
			
			if ( !mSingle ) {
				pageCount = 2;
			}
			else {
				pageCount = 1;
			}
			
			// pageSpacing is zero, so a spread is exactly twice the width of the page at
			// getPdfPageNumber; the right page is assumed to have the same width.
			documentWidth = (documentWidthOneSide * pageCount) + (pageCount - 1) * pageSpacing;

			if( !fitDocumentRect() ) {
                return null;
            }
			
			transformationMatrix = new Matrix();
			inverseTransformationMatrix = new Matrix();
				
			// matrixValues must be set beforehand and hold at least nine values. Otherwise
			// setValues throws, and the catch below makes this method return null.
			transformationMatrix.setValues( matrixValues );
			transformationMatrix.invert( inverseTransformationMatrix );
            inverseTransformationMatrix.mapRect( boundsRect );
			
			// Comparing view width with visible width recovers the zoom: at 2x the visible bounds
			// are half the view wide, so inverseScale is 2.
			float inverseScale = destView.getWidth() / boundsRect.width();
	
			imageRect.setIntersect( documentRect, boundsRect );
			
			// dx and dy are how far into the fitted document the visible area starts, in unzoomed
			// view pixels. They are subtracted from the matrix offsets.
			float dx = imageRect.left - documentRect.left;
			float dy = imageRect.top - documentRect.top;
			
			transformationMatrix.mapRect( imageRect );
			imageRect.round( imageDestRect );
			
			float mZoom = viewToPdfScale;

            // x is scaled by fit scale times zoom and, for the right page, shifted by one page
            // width. y is negated and offset by the fitted page height, so y = 0 lands at the
            // fitted height and y equal to the page height lands at the top.
            matr = new com.radaee.pdf.Matrix(
                mZoom * inverseScale,
                -mZoom * inverseScale,
                ((rightOrLeft * (documentWidthOneSide + pageSpacing)) * mZoom - dx) * inverseScale,
                (mZoom * documentHeight - dy) * inverseScale
            );
		
			Log.d(AnnotationScaler.class.getName(), "Page number : " + pdf_page_number);
		} catch( Exception e ) {
			Log.e( getClass().getName(), "" + e, e );
		}
		return matr;
	}
	
	public float getRectTop() {
		return rectTop;
	}

	/**
	 * Uses imageRect and boundsRect from the last makeMatrix call, so the result only holds after
	 * one has succeeded.
	 */
	public float computeLeft(boolean isRight) {
		if( isRight ) {
			int pdf_page_number = getPdfPageNumber();
            // The right page's left edge is taken as the visible left plus one page width, scaled
            // by the fit scale and the zoom as in makeMatrix, with no spacing added.
            return imageRect.left + m_doc.GetPageWidth( pdf_page_number ) * viewToPdfScale * destView.getWidth() / boundsRect.width();
		}
		else {
            // The left page starts at the left edge of the visible document area, in view pixels.
            return imageRect.left;
		}

	}
}
