/*
 * Shows the bitmap made by BackgroundRenderAsyncTask for one page or a two-page spread, fitted to
 * the view and zoomed and panned by transformationMatrix. Changing the matrix, document, page
 * number or size calls invalidateCache, which flags any running task, drops the bitmap and starts
 * a new task when none is running, so at most one task runs at a time. When a task finishes,
 * taskDidFinishRendering keeps its bitmap and document size only if it was not flagged, passes its
 * RenderResult to the DispatcherViewGroup and starts another render if one is still pending.
 * setBackgroundView must be called before the first task finishes.
 */
package com.quamerix.mipade.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.radaee.pdf.Document;

public class ForegroundImageView extends View {
    private static final String TAG = ForegroundImageView.class.getName();
    Matrix matrix = new Matrix();
    
    Paint paint = new Paint();
    
    private Bitmap bitmap = null;
    private RectF boundsRect = new RectF();
    private RectF documentRect = new RectF();
    private RectF imageRect = new RectF();
    
    private Matrix transformationMatrix = new Matrix();
    
    Matrix inverseTransformationMatrix = new Matrix();
    
    /**
     * Copied from the last unflagged task; until then both are zero and onDraw draws nothing.
     */
    private float documentWidth;
    private float documentHeight;
    
    private Integer pageNumber = 0;
    
    private BackgroundRenderAsyncTask backgroundTask = null;
    /**
     * Set by every invalidation and cleared only when an unflagged task finishes.
     */
    private boolean needsRendering;
    
    private DispatcherViewGroup backgroundView = null;
    private boolean isLoggingEnabled = false;
    private Document m_doc;
    
    private boolean mSingle;
    
    public Matrix getTransformationMatrix() {
        return transformationMatrix;
    }
    
    public void setTransformationMatrix( Matrix matrix ) {
        // An equal matrix is ignored so a repeated call doesn't restart rendering; otherwise its
        // values are copied into this view's own matrix.
        if ( !matrix.equals( transformationMatrix ) ) {
            this.transformationMatrix.set( matrix );
            invalidateCache();
            invalidate();
        }
    }
    
    /**
     * Recycles the previous bitmap, so nothing may keep drawing it after a new one is set.
     */
    public void setBitmap( Bitmap bitmap ) {
        if ( this.bitmap != null ) {
            this.bitmap.recycle();
        }
        
        this.bitmap = bitmap;
        invalidate();
    }
    
    public Bitmap getBitmap() {
        return bitmap;
    }
    
    public void setBackgroundView( DispatcherViewGroup view ) {
        backgroundView = view;
    }
    
    public void setPDFPath( Document doc ) {
        m_doc = doc;
        invalidateCache();
        invalidate();
    }
    
    public Integer getPageNumber() {
        return pageNumber;
    }
    
    public void setPageNumber( Integer pageNumber ) {
        this.pageNumber = pageNumber;
        invalidateCache();
        invalidate();
    }
    
    /**
     * Takes effect at the next render; unlike the other setters it does not invalidate.
     */
    public void setSingle( boolean single ) {
        mSingle = single;
    }
    
    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh ) {
        super.onSizeChanged( w, h, oldw, oldh );
        invalidateCache();
    }
    
    public ForegroundImageView(Context context) {
        this( context, null, 0 );
    }
    
    public ForegroundImageView(Context context, AttributeSet attrs) {
        this( context, attrs, 0 );
    }
    
    public ForegroundImageView(Context context, AttributeSet attrs, int defStyle) {
        super( context, attrs, defStyle );
        setWillNotDraw( false );
    }
    
    private boolean fitDocumentRect() {
        if ( ( documentWidth == 0f ) || ( documentHeight == 0f ) ) {
            return false;
        }
        
        int parentWidth = getWidth();
        int parentHeight = getHeight();
        if ( ( parentWidth == 0 ) || ( parentHeight == 0 ) ) {
            return false;
        }
        
        float documentX = 0;
        float documentY = 0;
        // size of the document scaled to fit the view, keeping its aspect ratio
        float fitWidth = documentWidth / documentHeight * parentHeight;
        float fitHeight;
        if ( fitWidth > parentWidth ) {
            fitHeight = documentHeight / documentWidth * parentWidth;
            fitWidth = parentWidth;
            documentY = ( parentHeight - fitHeight ) / 2;
        } else {
            documentX = ( parentWidth - fitWidth ) / 2;
            fitHeight = parentHeight;
        }
        documentRect.set( 0 + documentX, 0 + documentY, fitWidth + documentX, fitHeight + documentY );
        boundsRect.set( 0, 0, parentWidth, parentHeight );
        return true;
    }
    
    private void renderIfNeeded() {
        // Because only one task runs at a time, a request made while one is running is left
        // pending and picked up from taskDidFinishRendering.
        if ( needsRendering && backgroundTask == null && m_doc != null) {
            startRendering();
        }
    }
    
    private void startRendering() {
        // The matrix values and width are copied now, so later changes on the UI thread don't
        // alter the running task's geometry.
        float[] mValues = new float[9];
        transformationMatrix.getValues(mValues);
        int width = getWidth();
        backgroundTask = (BackgroundRenderAsyncTask) new BackgroundRenderAsyncTask(m_doc,this, mSingle, getPageNumber(), mValues,width)
        .execute();
    }
    
    /**
     * The running task keeps going but is flagged, so it stops drawing pages and its bitmap is not
     * shown; the bitmap reference is dropped here without being recycled.
     */
    private void invalidateCache() {
        if ( backgroundTask != null ) {
            backgroundTask.setInvalid( true );
        }
        bitmap = null;
        needsRendering = true;
        renderIfNeeded();
    }
    
    @Override
    public void setVisibility( int visibility ) {
        super.setVisibility( visibility );
    }
    
    protected void taskDidFinishRendering( BackgroundRenderAsyncTask task, RenderResult result ) {
        // A flagged task's bitmap is not shown and needsRendering stays true, so renderIfNeeded
        // below starts a replacement.
        if ( !task.isInvalid() ) {
            needsRendering = false;
            Bitmap bitmap = task.renderedBitmap();
            if(result != null) {
                documentWidth = task.getDocumentWidth();
                documentHeight = task.getDocumentHeight();
            }
            setBitmap( bitmap );
        }
        
        // Cleared before renderIfNeeded so a new task can start; the RenderResult is passed on
        // whether or not the task was flagged.
        backgroundTask = null;
        backgroundView.setRenderResult(result);
        backgroundView.setShouldRecalculateAnnotations(true);
        backgroundView.setShouldFlashAnnotations(true);
        
        renderIfNeeded();
    }
    
    @Override
    protected void onDraw( Canvas canvas ) {
        // Recomputes the same fitted, cropped and transformed rectangle the task used and
        // stretches the bitmap into it; fitDocumentRect resets boundsRect first, so the inverse
        // mapping starts from the view bounds on every draw.
        if ( bitmap != null ) {
            if ( fitDocumentRect() ) {
                transformationMatrix.invert( inverseTransformationMatrix );
                inverseTransformationMatrix.mapRect( boundsRect );
                imageRect.setIntersect( documentRect, boundsRect );
                transformationMatrix.mapRect( imageRect );
                
                Rect imageSourceRect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
                canvas.drawBitmap( bitmap, imageSourceRect, imageRect, paint );
            }
        }
        super.onDraw( canvas );
    }
    
    private void log( String msg ) {
        if ( isLoggingEnabled ) {
            log( msg );
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        super.onLayout( changed, left, top, right, bottom );
        Log.d( ForegroundImageView.class.getName(), "ForegroundImageView.onLayout : changed = " + changed );
    }
    
}
