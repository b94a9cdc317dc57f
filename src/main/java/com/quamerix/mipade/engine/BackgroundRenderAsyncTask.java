/*
 * Renders one PDF page, or that page and the next side by side, into a bitmap on a background
 * thread, covering only the part of the document visible under the view's zoom and pan matrix. The
 * constructor takes the document, the page number, a copy of the nine matrix values and the view
 * width. doInBackground fits the spread into the view, crops it to the visible area and draws each
 * page through a PDF matrix. The open pages, their matrices and annotation counts go into a
 * RenderResult, which onPostExecute hands to ForegroundImageView on the UI thread.
 */
package com.quamerix.mipade.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

public class BackgroundRenderAsyncTask extends AsyncTask<Void, Void, RenderResult> {
    private static final String TAG = BackgroundRenderAsyncTask.class.getName();
    private ForegroundImageView destView = null;
    private int destViewWidth = 0;
    private Bitmap resultBitmap = null;
    private RectF boundsRect = new RectF();
    private RectF documentRect = new RectF();
    private RectF imageRect = new RectF();
    private android.graphics.Rect imageDestRect = new android.graphics.Rect();
    private float[] mValues;
    private Matrix transformationMatrix = null;
    private Matrix inverseTransformationMatrix = null;
    private float viewToPdfScale;
    private float transformationScale;
    private int pageCount;
    private float pageWidth;
    private float transformationTranslationX;
    private float transformationTranslationY;
    private float documentWidth;
    private float documentHeight;
    /**
     * Gap between adjacent pages in PDF units, counted once between the two pages of a spread.
     */
    private static final float pageSpacing = 0;
    /**
     * Written by the UI thread through setInvalid and read by the worker between pages; both
     * accessors are synchronized so the change is seen across threads.
     */
    private boolean isInvalid;
    private Document m_doc;
    private int mPageNumber;
    private boolean mSingle;
    public float getDocumentWidth() {
        return documentWidth;
    }

    public float getDocumentHeight() {
        return documentHeight;
    }

    public synchronized boolean isInvalid() {
        return isInvalid;
    }

    public synchronized void setInvalid( boolean isInvalid ) {
        this.isInvalid = isInvalid;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    boolean isEven(int number) {
        return ( !isOdd( number ) );
    }

    public Bitmap renderedBitmap() {
        return resultBitmap;
    }

    public BackgroundRenderAsyncTask(Document doc, ForegroundImageView view, boolean single, int pageNumber, float[] values, int width) {
        destView = view;
        destViewWidth = width;
        mPageNumber = pageNumber;
        mValues = values;
        m_doc = doc;
        mSingle = single;
    }

    /**
     * Fits the whole spread into the view keeping its aspect ratio, centres it along the spare
     * axis, and records viewToPdfScale in view pixels per PDF unit. Example: a 600x400 spread in a
     * 300x300 view gives fitWidth 450 > 300, so the scale is 0.5, fitHeight 200, documentY 50 and
     * documentRect (0,50,300,250). Returns false before dividing when either size is zero.
     */
    private boolean fitDocumentRect() {
        if ( ( documentWidth == 0f ) || ( documentHeight == 0f ) ) {
            return false;
        }

        int parentWidth = destView.getWidth();
        int parentHeight = destView.getHeight();
        if ( ( parentWidth == 0 ) || ( parentHeight == 0 ) ) {
            return false;
        }

        float documentX = 0;
        float documentY = 0;
        // size of the document scaled to fit the view, keeping its aspect ratio
        float fitWidth = documentWidth / documentHeight * parentHeight;
        float fitHeight;
        if ( fitWidth > parentWidth ) {
            viewToPdfScale = parentWidth / documentWidth;
            fitHeight = documentHeight / documentWidth * parentWidth;
            fitWidth = parentWidth;
            documentY = ( parentHeight - fitHeight ) / 2;
        } else {
            viewToPdfScale = parentHeight / documentHeight;
            documentX = ( parentWidth - fitWidth ) / 2;
            fitHeight = parentHeight;
        }
        documentRect.set( 0 + documentX, 0 + documentY, fitWidth + documentX, fitHeight + documentY );
        boundsRect.set( 0, 0, parentWidth, parentHeight );
        return true;
    }

    @Override
    protected RenderResult doInBackground( Void... params ) {
        RenderResult rr = new RenderResult();
        try {
            // The first page's width and height are used for both pages of a two-page spread.
            documentHeight = m_doc.GetPageHeight( mPageNumber );
            pageWidth = m_doc.GetPageWidth( mPageNumber );

            if(!mSingle){
                pageCount = 2;
            }else{
                pageCount = 1;
            }
            // Example: pageWidth 300 with two pages and spacing 0 gives documentWidth 600.
            documentWidth = ( pageWidth + pageSpacing ) * pageCount - pageSpacing;

            // Returns an empty RenderResult with no bitmap when the view has no size yet or the
            // page has none.
            if ( !fitDocumentRect() ) {
                return rr;
            }
            transformationMatrix = new android.graphics.Matrix();
            inverseTransformationMatrix = new android.graphics.Matrix();
            transformationMatrix.setValues( mValues );
            transformationMatrix.invert( inverseTransformationMatrix );
            // Mapping the view bounds through the inverse matrix gives the region of untransformed
            // view space that is on screen.
            inverseTransformationMatrix.mapRect( boundsRect );

            // Screen pixels per untransformed view unit, i.e. the zoom: a 300-pixel-wide view
            // showing a 150-unit-wide region gives 2.
            transformationScale = destViewWidth / boundsRect.width();

            // Only the visible part of the fitted document is rendered; the two offsets record how
            // far that crop starts from the document's top-left corner.
            imageRect.setIntersect( documentRect, boundsRect );
            transformationTranslationX = imageRect.left - documentRect.left;
            transformationTranslationY = imageRect.top - documentRect.top;

            // Mapped back to screen pixels and rounded, which sets the bitmap size so one bitmap
            // pixel matches one screen pixel.
            transformationMatrix.mapRect( imageRect );
            imageRect.round( imageDestRect );

            if ( resultBitmap != null ) {
                resultBitmap.recycle();
                resultBitmap = null;
            }

            resultBitmap = Bitmap.createBitmap( imageDestRect.width(), imageDestRect.height(),
                    Bitmap.Config.ARGB_8888 );

            if ( resultBitmap == null ) {
                return rr;
            }
            // The white fill shows wherever a page draws nothing.
            resultBitmap.eraseColor( Color.WHITE );
            int index;
            Canvas targetCanvas = null;
            Paint blackPaint = null;

            /* allow interrupting rendering */
            for ( index = mPageNumber; index < mPageNumber + pageCount; index++ ) {
                int pageIndex = index - mPageNumber;
                // Once the view invalidates the task, every remaining page is skipped and the
                // pages stored so far are returned.
                if ( isInvalid() ) {
                    continue;
                }

                // Before the second page, a black strip is painted from pageSpacing before that
                // page's start up to its start, shifted left by the crop offset and scaled into
                // bitmap pixels.
                if ( pageIndex > 0 ) {
                    if ( targetCanvas == null ) {
                        targetCanvas = new Canvas( resultBitmap );
                        blackPaint = new Paint();
                        blackPaint.setColor( Color.BLACK );
                    }
                    android.graphics.RectF blackRect = new android.graphics.RectF( -transformationTranslationX
                            * transformationScale + ( pageIndex + 0 ) * ( pageWidth + pageSpacing ) * viewToPdfScale
                            * transformationScale - pageSpacing * viewToPdfScale * transformationScale, 0,
                            -transformationTranslationX * transformationScale + pageIndex * ( pageWidth + pageSpacing )
                                    * viewToPdfScale * transformationScale, resultBitmap.getHeight() );
                    targetCanvas.drawRect( blackRect, blackPaint );
                }

                // translateX moves the page right by whole scaled page widths and subtracts the
                // crop offset; translateY puts the page top at the crop top, because the negative
                // y scale below flips the PDF's upward y axis. Example: scale 0.5, page width 300,
                // no offset: the second page starts at x 150 view units.
                float translateX = pageIndex * viewToPdfScale * ( pageWidth + pageSpacing ) - transformationTranslationX;
                float translateY = viewToPdfScale * documentHeight - transformationTranslationY;

                // The scale takes PDF units to bitmap pixels, first through viewToPdfScale and
                // then the zoom; the translations are already in view units, so they are
                // multiplied by the zoom alone.
                com.radaee.pdf.Matrix initialMatrix = new com.radaee.pdf.Matrix( transformationScale * viewToPdfScale, -transformationScale
                        * viewToPdfScale, translateX * transformationScale, translateY * transformationScale );
                Page mPage = m_doc.GetPage( pageIndex + mPageNumber );

                // A null page is skipped, leaving its RenderResult slot null and its count 0.
                if(mPage != null) {
                    try {
                        mPage.RenderToBmp(resultBitmap, initialMatrix);
                        int annotCount = mPage.GetAnnotCount();
                        // The open page is handed to the result instead of being closed here;
                        // RenderResult.release closes it.
                        rr.getPageArray()[pageIndex] = mPage;
                        rr.getMatrixArray()[pageIndex] = initialMatrix;
                        rr.getAnnotCountArray()[pageIndex] = annotCount;
                        Log.w(BackgroundRenderAsyncTask.class.getName(), "Rendered : " + mPageNumber + ',' + index + ',' + pageIndex + ',' + resultBitmap );
                    } catch ( Exception exc ) {
                        Log.e( BackgroundRenderAsyncTask.class.getSimpleName(), exc.getMessage(), exc );
                        mPage.Close(); // not stored in the result, so nothing else closes it
                        throw exc;
                    }
                }

            }
        } catch ( Exception exc ) {
            // Any failure, including the rethrow from the page loop, drops the bitmap, while the
            // partly filled RenderResult is still returned.
            resultBitmap = null;
            Log.e( getClass().getName(), "" + exc, exc );
        }

        return rr;

    }

    protected void onProgressUpdate( Integer... progress ) {
    }

    @Override
    protected void onPostExecute( RenderResult result ) {
        try {
            destView.taskDidFinishRendering( this, result );
        } catch ( Exception exc ) {
            Log.e( getClass().getName(), "" + exc, exc );
        }
    }

    /**
     * Puts a space on each side of every value, so {1, 2} gives "[ 1  2 ]".
     */
    private String printRules( int[] array ) {
        StringBuilder out = new StringBuilder( "[" );
        for ( int a = 0; a < array.length; a++ ) {
            out.append( " " );
            out.append( array[a] );
            out.append( " " );
        }
        out.append( "]" );
        return out.toString();
    }

    /**
     * Output goes to TAG only when isLoggingEnabled is set, and it starts false.
     */
    private void log( String txt ) {
        log( isLoggingEnabled, txt );
    }

    private void log( boolean enabled, String txt ) {
        if ( enabled )
            Log.d( TAG, txt );
    }

    private boolean isLoggingEnabled = false;

    /**
     * Tests the lowest bit, which also works for negatives in two's complement: -3 gives true.
     */
    boolean isOdd( int number ) {
        return ( number & 0x01 ) != 0;
    }

}
