/*
 * Turns every touch on this frame into a pinch zoom, double-tap zoom and pan, then draws its
 * children through one matrix built from a shown zoom and center. Each frame eases those toward a
 * target (smoothZoom, smoothZoomX, smoothZoomY) until they meet. While the target zoom is above 1,
 * the horizontal and vertical pagers are switched off, so drags pan the page instead of turning
 * it. After drawing, it can build a clickable overlay for each link annotation on the one or two
 * PDF pages in the render result, placed with the AnnotationScaler's matrices, and flash them
 * once. Tapping an overlay acts on the URI scheme: a page jump, YouTube or file video, audio, a
 * slideshow activity or a generic view intent. The context must be a ScreenSlideActivity, and
 * setPageNumber and setRenderResult must run before annotations are built.
 */
package com.quamerix.mipade.engine;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActSlideShow;
import com.quamerix.mipade.widget.AnnotationOverlay;
import com.radaee.pdf.Page;

import java.util.HashMap;
import java.util.Map;

public class DispatcherViewGroup extends FrameLayout {


    private static final String TAG = DispatcherViewGroup.class.getCanonicalName();
    /**
     * Smallest distance, in pixels, between the down and up points along a fling's main axis for
     * the fling to count as a swipe.
     */
    private static final int FLING_THRESHOLD = 180;
    /**
     * Fixed id given to the YouTube container so the fragment transaction can put the player
     * fragment into it.
     */
    private static final int CONTENT_VIEW_ID = 10101010;
    public static final int PDF_VIEW_STYLE_DUAL = 6;
    /**
     * Kept as given and cast to ScreenSlideActivity throughout, so this view works only inside
     * that activity.
     */
    private Context context;
    /**
     * Parent of all annotation overlays. It is looked up in dispatchDraw on every frame, so it
     * stays null until the first draw.
     */
    private RelativeLayout annotations_insert_point;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;

    /**
     * Internal callbacks that the two detector listeners forward to. Each gets an anonymous
     * implementation in the constructor.
     */
    private MyOnSwipeListener mOnSwipeListener;
    private MyOnScrollListener mOnScrollListener;
    private MyOnPanListener mOnPanListener;
    private MyOnDoubleTapListener mOnDoubleTapListener;
    private MyOnSingleTapListener mOnSingleTapListener;
    private MyOnScaleListener mOnScaleListener;

    /**
     * Only passed on to each new AnnotationScaler in setPageNumber.
     */
    private boolean single;
    /**
     * When true, double tap always zooms to 2, and page links move through section and in-section
     * arrays instead of one horizontal index.
     */
    private boolean multiscroll;
    /**
     * Set from outside to ask for the overlays to be rebuilt. It is cleared only after a rebuild
     * that finds a first page.
     */
    private boolean shouldRecalculateAnnotations = false;
    /**
     * Together with didFlashAnnotations, this makes sure the flash runs at most once until the
     * caller resets didFlashAnnotations.
     */
    private boolean shouldFlashAnnotations = false;
    private boolean didFlashAnnotations = false;

    /**
     * True from scale begin to scale end. Scroll and fling handlers return early while it is set.
     */
    private boolean isScaling;
    /**
     * Set by updateHasReachBounds after each pan and cleared at the start of every gesture in
     * onDown.
     */
    private boolean hasReachHorizontalBounds;
    /**
     * Set when a horizontal fling is reported and cleared again in onDown.
     */
    private boolean isHorizontallySwiping;
    private boolean isInsideScrollView;
    /**
     * Set as soon as an event carries more than one pointer, and cleared only on ACTION_UP.
     */
    private boolean isMultiTouch;

    private HorizontalViewPager hPager;
    /**
     * Its nine values are copied into the scaler each time the page number is set.
     */
    private Matrix transformationMatrix = new Matrix();
    /**
     * Supplies the page array and the annotation count array. Index 0 is the left or only page and
     * index 1 the right page.
     */
    private RenderResult renderResult = null;
    private AnnotationScaler scaler;
    /**
     * Base directory read from the activity. Slide-up images are loaded from its slideups folder,
     * and it is passed on to the slideshow activity.
     */
    private String magazine_path;
    /**
     * One player per overlay layout, so a second tap on the same overlay finds its player and
     * toggles it.
     */
    private Map<RelativeLayout, MediaPlayer> audioPlayers = new HashMap<RelativeLayout, MediaPlayer>();
    private Paint paint = new Paint();

    /**
     * Rebuilt on every draw from the shown zoom and center.
     */
    private final Matrix viewMatrix = new Matrix();
    /**
     * Scratch copy, so the per-child translation never changes viewMatrix itself.
     */
    private final Matrix eachViewMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint();
    /**
     * The points (0,0) and (1,1) are mapped through the matrix into probedPoints. The scale and
     * translation are then read off the results.
     */
    private float[] probedPoints = new float[4];
    private float[] sourcePoints = new float[] {
            0, 0,
            1, 1
    };

    /**
     * Zoom and center actually drawn. The center is in unscaled view coordinates and is eased
     * toward the smooth* targets in animateZoom.
     */
    float zoom = 1.0f;
    float zoomX;
    float zoomY;
    /**
     * Upper limit applied to every target zoom in smoothZoomTo.
     */
    float maxZoom = 7;

    /**
     * Target zoom and center set by gestures. animateZoom clamps the center each frame so the view
     * never shows past the content edges.
     */
    float smoothZoom = 1.0f;
    float smoothZoomX;
    float smoothZoomY;

    /**
     * Recomputed each frame. While it is true, dispatchDraw asks for another frame.
     */
    private boolean animating;
    private Bitmap chBitmap;
    /**
     * Set while overlays are being built. After a successful build it stays true until
     * setFlashing(false), which blocks further rebuilds.
     */
    private boolean flashing = false;

    //------------------Setters & Getters---------------------//
    public RenderResult getRenderResult() {
        return renderResult;
    }

    public void setRenderResult(RenderResult renderResult) {
        this.renderResult = renderResult;
    }

    public void setSingle(boolean pSingle) {
        single = pSingle;
    }

    public void setMultiscroll(boolean pMultiscroll) {
        multiscroll = pMultiscroll;
    }

    public void setDidFlashAnnotations(boolean pFlashAnnotations) {
        didFlashAnnotations = pFlashAnnotations;
    }

    public void setShouldFlashAnnotations(boolean pShouldFlashAnnotations) {
        shouldFlashAnnotations = pShouldFlashAnnotations;
    }

    public void setShouldRecalculateAnnotations(boolean pBool) {
        this.shouldRecalculateAnnotations = pBool;
    }

    /**
     * Annotation type code from GetType. It is the only type that drawAnnotation turns into an
     * overlay.
     */
    final int ANNOTATION_LINK = 2;

    private int pageNumber;

    /**
     * Builds a fresh scaler for this page from the activity's document, copies the transformation
     * values into it, then redraws. It must run before overlays are built, because
     * recalculateAndFlashAnnotations uses the scaler.
     */
    public void setPageNumber(int pageNumber) {
        Log.d(DispatcherViewGroup.class.getName(), "setPageNumber : page = " + pageNumber);
        this.pageNumber = pageNumber;
        this.scaler =
                new AnnotationScaler(((ScreenSlideActivity) context).getDocument(), this, this.single,
                        pageNumber);
        initScalerMatrix();
        invalidate();
    }

    /**
     * Only the horizontal pager is kept. The vertical pager is fetched from the activity each time
     * paging is switched on or off.
     */
    public void setPagers(HorizontalViewPager hPager, VerticalViewPager vPager) {
        this.hPager = hPager;
    }

    private boolean isLoggingEnabled = true;

    /**
     * Reads the magazine path from the activity at once, so constructing this view with any other
     * context throws ClassCastException.
     */
    public DispatcherViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        magazine_path = ((ScreenSlideActivity) this.context).getMagazinePath();
        mGestureDetector = new GestureDetector(context, new MySimpleOnGestureListener());
        // Only the horizontal directions mark a swipe. Vertical swipes leave the flag as it was
        // until the next onDown clears it.
        mOnSwipeListener = new MyOnSwipeListener() {
            @Override
            public void onSwipe(View view, DIRECTION direction) {
                DispatcherViewGroup.this.log("Swipe to " + direction.toString());
                switch (direction) {
                    case LEFT:
                        isHorizontallySwiping = true;
                        break;
                    case RIGHT:
                        isHorizontallySwiping = true;
                        break;
                }
            }
        };
        // Receives the end coordinate of the scroll, not a distance, divides it by the shown zoom
        // and only logs it. Each direction case is empty.
        mOnScrollListener = new MyOnScrollListener() {
            @Override
            public void onScroll(View view, float distance, DIRECTION direction) {
                distance = distance / zoom;
                DispatcherViewGroup.this.log("Scroll " + distance + " to " + direction.toString());

                switch (direction) {
                    case LEFT:

                        break;
                    case RIGHT:

                        break;
                    case TOP:

                        break;
                    case BOTTOM:

                        break;
                }
            }
        };

        // Converts screen pixels to unscaled units by dividing by zoom. A 100 px drag at zoom 2
        // moves the center by 50. GestureDetector gives distance as previous minus current
        // position, so adding it moves the center against the finger and the content follows the
        // finger.
        mOnPanListener = new MyOnPanListener() {
            @Override
            public void onPan(View view, float distanceX, float distanceY, DIRECTION direction) {
                distanceX /= zoom;
                distanceY /= zoom;
                DispatcherViewGroup.this.log("Pan " + distanceX + " / " + distanceY);

                smoothZoomX += distanceX;
                smoothZoomY += distanceY;

                // The center passed in is not clamped yet, so a pan past the edge is detected here
                // before animateZoom pulls the center back.
                updateHasReachBounds(smoothZoomX);

                invalidate();
            }
        };
        mOnDoubleTapListener = new MyOnDoubleTapListener() {
            @Override
            public void onDoubleTap(View view, float x, float y) {
                DispatcherViewGroup.this.log("Double tap");

                // Tests the target zoom, not the shown one. A double tap during a zoom-out
                // animation that is heading to 1 therefore zooms in again.
                if (smoothZoom == 1.0f) {
                    // zoom in to the double tap level
                    smoothZoomTo(computeDoubleTapZoom(), x, y);
                } else {
                    // already scaled, scale to original
                    smoothZoomTo(1.0f, getWidth() / 2.0f, getHeight() / 2.0f);
                }

                invalidate();
            }
        };
        mOnSingleTapListener = new MyOnSingleTapListener() {
            @Override
            public void onSingleTap(View view) {
                DispatcherViewGroup.this.log("Single tap");
                // Shows the overlay container again after any single tap.
                annotations_insert_point.setVisibility(VISIBLE);
            }
        };
        mScaleGestureDetector = new ScaleGestureDetector(context, new MySimpleOnScaleGestureListener());
        mOnScaleListener = new MyOnScaleListener() {
            @Override
            public void onScale(View view, float scale, float focusX, float focusY) {
                DispatcherViewGroup.this.log("Scaling : " + scale + ", " + focusX + ", " + focusY);
                // The focus point is only logged; the zoom keeps the current target center.
                smoothZoomTo(scale);
                invalidate();
            }
        };
        // Semi-transparent grey fill paint set up here.
        paint.setColor(Color.argb(180, 180, 180, 180));
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);

        isScaling = false;
        hasReachHorizontalBounds = false;
        isHorizontallySwiping = false;
        isInsideScrollView = false;
        isMultiTouch = false;

        // Stays null until setPagers is called, so enablePagers and disablePagers skip the
        // horizontal pager until then.
        hPager = null;
    }

    public DispatcherViewGroup(Context context) {
        this(context, null);
    }

    /**
     * Every event goes to the detectors before normal dispatch, and true is always returned, so
     * this view claims every touch stream it receives.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return handleEvent(ev);
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        return super.invalidateChildInParent(location, dirty);
    }

    private boolean handleEvent(MotionEvent ev) {
        log("handleEvent : pointers count = " + ev.getPointerCount());
        if (ev.getPointerCount() > 1) {
            isMultiTouch = true;
        }
        // getAction includes the pointer index bits, so a non-last finger lifting does not match.
        // Only the final ACTION_UP clears multi-touch.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            log("handleEvent : ACTION_UP");
            isMultiTouch = false;
        }
        // The scale detector runs first, so isScaling is already set when the gesture detector's
        // scroll and fling handlers check it for the same event.
        mScaleGestureDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);

        // Children still get the event, so overlay click listeners fire. Their result is ignored
        // because true is always returned.
        super.dispatchTouchEvent(ev);

        return true;
    }

    public Bitmap getChBitmap() {
        return chBitmap;
    }

    /**
     * Two child types take the whole matrix and draw with it themselves. Any other child gets the
     * matrix split into translation and scale properties, so rotation or skew is not carried over.
     */
    protected void applyMatrixToView(final Matrix matrix, View view) {
        eachViewMatrix.set(matrix);

        if (view instanceof ForegroundImageView) {
            ((ForegroundImageView) view).setTransformationMatrix(matrix);
        } else if (view instanceof AnnotationOverlay) {
            ((AnnotationOverlay) view).setTransformationMatrix(matrix);
        } else {
            // This pre-translates the per-child copy, so each child sees only its own offsets.
            eachViewMatrix.preTranslate(view.getLeft(), view.getTop());
            // Example: scale 2, translate (-100,-50), child at (10,20). The pre-translated matrix
            // maps (0,0) to (-80,-10) and (1,1) to (-78,-8), which gives translation (-80,-10) and
            // scale 2 on both axes.
            eachViewMatrix.mapPoints(probedPoints, sourcePoints);
            float left = probedPoints[0], top = probedPoints[1], sX = (probedPoints[2] - left) / sourcePoints[2], sY = (probedPoints[3] - top) / sourcePoints[3];

            // A pivot at the child's top-left makes the scale grow from the same corner the
            // translation places.
            view.setPivotX(0);
            view.setPivotY(0);
            view.setTranslationX(left);
            view.setTranslationY(top);
            view.setScaleX(sX);
            view.setScaleY(sY);
        }
    }

    /**
     * Each frame, bias first steps a fixed amount toward the target, then lerp covers a share of
     * the gap that is left. Zoom 1 toward 2 goes to 1.05, then to 1.05+0.95*0.2=1.24. The center
     * uses a larger step and share, so panning settles faster than zooming.
     */
    protected void animateZoom() {
        zoom = lerp(bias(zoom, smoothZoom, 0.05f), smoothZoom, 0.2f);

        // Keeps half the visible width inside the content. At width 1000 and zoom 2 the center is
        // held to [250,750]; at zoom 1 the range collapses to exactly 500.
        smoothZoomX = clamp(getWidth() * 0.5f / smoothZoom, smoothZoomX, getWidth() - getWidth() * 0.5f
                / smoothZoom);
        smoothZoomY = clamp(getHeight() * 0.5f / smoothZoom, smoothZoomY, getHeight() - getHeight() * 0.5f
                / smoothZoom);

        zoomX = lerp(bias(zoomX, smoothZoomX, 0.1f), smoothZoomX, 0.35f);
        zoomY = lerp(bias(zoomY, smoothZoomY, 0.1f), smoothZoomY, 0.35f);

        // Animation counts as done only when the zoom and both center coordinates are within 1e-7
        // of their targets.
        animating = Math.abs(zoom - smoothZoom) > 0.0000001f || Math.abs(zoomX - smoothZoomX) > 0.0000001f
                || Math.abs(zoomY - smoothZoomY) > 0.0000001f;
    }

    /**
     * Runs the easing step, draws the children through the zoom matrix, then handles annotation
     * overlays. While still easing, it asks for another frame, and that redraw drives the next
     * easing step.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Update current zoom
        animateZoom();

        // If there's no child don't do anything
        if (getChildCount() == 0)
            return;

        // Calculate the transformation matrix
        viewMatrix.setTranslate(getWidth() * 0.5f, getHeight() * 0.5f);

        // The final matrix maps the clamped center to the middle of the view. With width 1000,
        // zoom 2 and zoomX 250: x 250 maps to 500, x 0 to 0 and x 500 to 1000, so the left half
        // fills the screen.
        viewMatrix.preScale(zoom, zoom);
        // The center is clamped again with the shown zoom, because the shown values lag the
        // targets that animateZoom clamped.
        viewMatrix.preTranslate(
                -clamp(getWidth() * 0.5f / zoom, zoomX, getWidth() - getWidth() * 0.5f / zoom),
                -clamp(getHeight() * 0.5f / zoom, zoomY, getHeight() - getHeight() * 0.5f / zoom));

        // Are we animating and have an animation cache?
        if (animating && isAnimationCacheEnabled() && chBitmap != null) {
            View child = getChildAt(0);

            if (chBitmap == null) {
                // No cache yet, generate

                // Set transformation to zero
                child.setTranslationX(0);
                child.setTranslationY(0);
                child.setScaleX(1);
                child.setScaleY(1);
            /*
             * Set the drawing cache to enabled, this will generate a
			 * bitmap of the view and all of it's children
			 * and store it as a property.
			 */
                child.setDrawingCacheEnabled(true);

                // Get bitmap
                chBitmap = child.getDrawingCache();
            }

            // Draw the generated bitmap to the canvas
            if (chBitmap != null) {
                bitmapPaint.setColor(0xFFFFFFFF);
                // The cached bitmap covers only the child's own bounds, so the child's offset
                // inside this frame is added before drawing it.
                viewMatrix.preTranslate(child.getLeft(), child.getTop());
                canvas.drawBitmap(chBitmap, viewMatrix, bitmapPaint);
            }
        } else {
            // We are not animating or no cache available

            // Apply the matrix to the children
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);

                applyMatrixToView(viewMatrix, child);
            }
            // Dispatch drawing to the children
            super.dispatchDraw(canvas);
        }

        // Assigned here, after the children are drawn, and refreshed every frame. Code that uses
        // the container before the first draw sees null.
        annotations_insert_point = (RelativeLayout) findViewById(R.id.annotations_insert_point);

        // Draw annotations flashing if we need to
        recalculateAndFlashAnnotations();

        if (animating) {
            // We're still animating
            getRootView().invalidate();
            // Invalidating while animating is what keeps animateZoom running until the targets are
            // reached.
            invalidate();
        }
    }

    //---------------------------------------------------//
    //-----------------Image zooming methods-------------//
    //---------------------------------------------------//

    public int computeDoubleTapZoom() {
        if (multiscroll) {
            return 2;
        } else {
            int mode = this.getResources().getConfiguration().orientation;
            if (mode == Configuration.ORIENTATION_PORTRAIT) {
                return 2;
            } else if (mode == Configuration.ORIENTATION_LANDSCAPE) {
                return 4;
            } else {
                return 2;
            }
        }
    }

    /**
     * Changes only the target zoom and keeps the current target center.
     */
    public void smoothZoomTo(float newZoom) {
        smoothZoomTo(newZoom, smoothZoomX, smoothZoomY);
    }


    public void smoothZoomTo(float newZoom, float zoomX, float zoomY) {
        // Clamps to [1, maxZoom], so 9 becomes 7 and 0.5 becomes 1. The center is not clamped
        // here; animateZoom does that each frame.
        smoothZoom = clamp(1.0f, newZoom, maxZoom);

        smoothZoomX = zoomX;
        smoothZoomY = zoomY;

        // Uses the unclamped value, so any request at or below 1 turns paging back on.
        if (newZoom <= 1) {
            enablePagers();
        } else {
            disablePagers();
        }

        log(
                "Smooth zoom : " +
                        newZoom +
                        ", " +
                        zoomX +
                        ", " +
                        zoomY +
                        ", " +
                        smoothZoom
        );
    }

    /**
     * Marks a horizontal bound as reached when the value lies outside [minX, maxX]. At width 1000
     * and zoom 2 the range is [250,750]: 800 reaches the right bound, while exactly 750 does not.
     * At zoom 1 both bounds are 500, so any other value counts.
     */
    private void updateHasReachBounds(float valueX) {
        float minX = getWidth() * 0.5f / smoothZoom;
        float maxX = getWidth() - getWidth() * 0.5f / smoothZoom;
        float clamped = Math.max(minX, Math.min(valueX, maxX));

        if (valueX != minX && clamped == minX) {
            log("updateHasReachBounds : reach LEFT bound");

            hasReachHorizontalBounds = true;

        } else if (valueX != maxX && clamped == maxX) {
            log("updateHasReachBounds : reach RIGHT bound");

            hasReachHorizontalBounds = true;

        } else {
            log("updateHasReachBounds : reach NO bound");

            hasReachHorizontalBounds = false;
        }
    }

    //---------------------------------------------------//
    //-----------------Helper methods--------------------//
    //---------------------------------------------------//

    private float clamp(float min, float value, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Moves a toward b by the fixed step, or returns b once the gap is below the step.
     * bias(1,2,0.05) is 1.05 and bias(1.98,2,0.05) snaps to 2.
     */
    private float bias(float a, float b, float bias) {
        return Math.abs(b - a) >= bias ? a + bias * Math.signum(b - a) : b;
    }

    /**
     * Linear interpolation. The value is a at step 0 and b at step 1.
     */
    private float lerp(float a, float b, float step) {
        return a + (b - a) * step;
    }

    private void enablePagers() {
        if (hPager != null) {
            hPager.setEnabled(true);
        }
        // The vertical pager belongs to the activity and is read fresh each time, so it follows
        // whichever vertical pager the activity currently holds.
        VerticalViewPager vPager = ((ScreenSlideActivity) getContext()).getVerticalViewPager();
        if (vPager != null) {
            vPager.setEnabled(true);
        }
    }

    private void disablePagers() {
        if (hPager != null) {
            hPager.setEnabled(false);
        }
        VerticalViewPager vPager = ((ScreenSlideActivity) getContext()).getVerticalViewPager();
        if (vPager != null) {
            vPager.setEnabled(false);
        }
    }

    /**
     * Passes the nine values of transformationMatrix, in the order Matrix.getValues gives them, to
     * the scaler that setPageNumber just built.
     */
    private void initScalerMatrix() {
        float[] values = new float[9];
        transformationMatrix.getValues(values);
        scaler.setMatrixValues(values);
    }

    private void log(String message) {
        log(isLoggingEnabled, message);
    }

    /**
     * Writes a debug log line under the class tag only when the flag is true.
     */
    private void log(boolean isLoggingEnabled, String message) {
        if (isLoggingEnabled) {
            Log.d(TAG, message);
        }
    }

    //---------------------------------------------------//
    //----------------Gestures detection methods---------//
    //---------------------------------------------------//
    private class MySimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Paging is turned off at once, so a pinch that starts at zoom 1 cannot also turn the
         * page. Returning true accepts the scale gesture.
         */
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaling = true;
            disablePagers();
            return true;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
            log("Scaling ENDED");
            isScaling = false;
            // This checks the target, not the animated zoom, so paging comes back when the gesture
            // ends at zoom 1, even while the displayed zoom is still animating back.
            if (smoothZoom <= 1) {
                enablePagers();
            } else {
                disablePagers();
            }
        }

        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            // Amplifies the detector's factor so pinching feels faster. 1.1 becomes 1.32 and 0.9
            // becomes 0.72. A factor of exactly 1 stays 1.
            factor = factor * (factor > 1 ? 1.2f : factor < 1 ? 0.8f : 1f);

            // Builds on the shown zoom, not the target. With zoom 1.5 and a raw factor of 1.1, the
            // boosted 1.32 gives a target of 1.98.
            float newScale = zoom * factor;
            float newX = detector.getFocusX();
            float newY = detector.getFocusY();

            mOnScaleListener.onScale(DispatcherViewGroup.this, newScale, newX, newY);
            return true;
        }
    }

    private class MySimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * GestureDetector calls this only once the double-tap wait has passed, so the action bar
         * is not toggled by the first tap of a double tap.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            mOnSingleTapListener.onSingleTap(DispatcherViewGroup.this);

            ScreenSlideActivity sSActivity = (ScreenSlideActivity) context;
            if (sSActivity.action_bar.isShowing()) {
                sSActivity.hideActionBar();
            } else {
                sSActivity.showActionBar();
            }

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            mOnDoubleTapListener.onDoubleTap(DispatcherViewGroup.this, e.getX(), e.getY());
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Both branches only log. The real effect is resetting the bound and swipe flags at
            // the start of each gesture.
            if (smoothZoom > 1 && !hasReachHorizontalBounds && !isHorizontallySwiping) {
                log("onDown(), request parent to not intercept touch.");

            } else {
                log("onDown()");
            }
            hasReachHorizontalBounds = false;
            isHorizontallySwiping = false;

            return true;
        }

        @Override
        public boolean onScroll(
                MotionEvent e1,
                MotionEvent e2,
                float distanceX,
                float distanceY
        ) {
            // Returns early during a pinch, so scrolling during the pinch moves neither the pan
            // nor the scroll callbacks.
            if (isScaling) {
                return false;
            }

            boolean hasFiredSwipeMove = false;
            DIRECTION direction = null;

            float x1 = e1.getX();
            float y1 = e1.getY();
            float x2 = e2.getX();
            float y2 = e2.getY();
            // The direction comes from the total move since the gesture began, while distanceX and
            // distanceY are only the step since the last call.
            float xDiff = x2 - x1;
            float yDiff = y2 - y1;

            if (Math.abs(xDiff) > Math.abs(yDiff)) {
                // horizontal move
                if (x1 < x2) {
                    // LEFT -> RIGHT move
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScroll(DispatcherViewGroup.this, x2, DIRECTION.RIGHT);
                        hasFiredSwipeMove = true;
                        direction = DIRECTION.RIGHT;
                    }

                } else if (x1 > x2) {
                    // RIGHT -> LEFT move
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScroll(DispatcherViewGroup.this, x2, DIRECTION.LEFT);
                        hasFiredSwipeMove = true;
                        direction = DIRECTION.LEFT;
                    }
                }

            } else if (Math.abs(yDiff) > Math.abs(xDiff)) {
                // vertical move
                if (y1 < y2) {
                    // TOP -> BOTTOM move
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScroll(DispatcherViewGroup.this, y2, DIRECTION.BOTTOM);
                        hasFiredSwipeMove = true;
                        direction = DIRECTION.BOTTOM;
                    }

                } else if (y1 > y2) {
                    // BOTTOM -> TOP move
                    if (mOnScrollListener != null) {
                        mOnScrollListener.onScroll(DispatcherViewGroup.this, y2, DIRECTION.TOP);
                        hasFiredSwipeMove = true;
                        direction = DIRECTION.TOP;
                    }
                }
            }

            // The pan is sent on every scroll step, even when the two axes tie and the direction
            // stays null.
            if (mOnPanListener != null) {
                mOnPanListener.onPan(DispatcherViewGroup.this, distanceX, distanceY, direction);
            }

            // Returns true only when a dominant direction was found and reported.
            return hasFiredSwipeMove;
        }

        /**
         * Reports a swipe in the dominant direction only when the move along that axis is longer
         * than FLING_THRESHOLD. A move of -250 in x gives LEFT; a move of 150 gives nothing. The
         * fling velocities are not used.
         */
        @Override
        public boolean onFling(
                MotionEvent e1,
                MotionEvent e2,
                float velocityX,
                float velocityY
        ) {
            if (isScaling) {
                return false;
            }

            float x1 = e1.getX();
            float y1 = e1.getY();
            float x2 = e2.getX();
            float y2 = e2.getY();
            float xDiff = x2 - x1;
            float yDiff = y2 - y1;

            if (Math.abs(xDiff) > Math.abs(yDiff)) {
                // horizontal fling
                if (Math.abs(xDiff) > FLING_THRESHOLD) {
                    if (e1.getX() < e2.getX()) {
                        // LEFT -> RIGHT fling
                        if (mOnSwipeListener != null) {
                            mOnSwipeListener.onSwipe(DispatcherViewGroup.this, DIRECTION.RIGHT);
                            return true;
                        }

                    } else if (e1.getX() > e2.getX()) {
                        // RIGHT -> LEFT fling
                        if (mOnSwipeListener != null) {
                            mOnSwipeListener.onSwipe(DispatcherViewGroup.this, DIRECTION.LEFT);
                            return true;
                        }
                    }
                }

            } else if (Math.abs(yDiff) > Math.abs(xDiff)) {
                // vertical fling
                if (Math.abs(yDiff) > FLING_THRESHOLD) {
                    if (e1.getY() < e2.getY()) {
                        // TOP -> BOTTOM fling
                        if (mOnSwipeListener != null) {
                            mOnSwipeListener.onSwipe(DispatcherViewGroup.this, DIRECTION.BOTTOM);
                            return true;
                        }

                    } else if (e1.getY() > e2.getY()) {
                        // BOTTOM -> TOP fling
                        if (mOnSwipeListener != null) {
                            mOnSwipeListener.onSwipe(DispatcherViewGroup.this, DIRECTION.TOP);
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    //---------------------------------------------------//
    //--------------Animation drawing methods------------//
    //---------------------------------------------------//

    public void invalidateAnimated() {
        final int count = annotations_insert_point.getChildCount();
        Log.d(DispatcherViewGroup.class.getName(), "invalidateAnimated : count = " + count +
                "; page = " + this.pageNumber);
        for (int i = 0; i < count; i++)
            if (!(annotations_insert_point.getChildAt(i) instanceof VScroll)) {
                invalidateAnimated(annotations_insert_point.getChildAt(i));
            }
        invalidate();
    }


    /**
     * Fades the view's background from transparent to the link color over 500 ms, then reverses
     * once, so each flash lasts about one second and ends transparent.
     */
    public void invalidateAnimated(View v) {
        final Integer colorFrom = computeOverlayColorTransparent();
        final Integer colorTo = computeOverlayColor();
        final ValueAnimator colorAnimation = ObjectAnimator.ofInt(v, "backgroundColor", colorFrom, colorTo);
        colorAnimation.setDuration(500);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.setRepeatCount(1);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);//fade back out after fading in
        colorAnimation.start();

    }

    public void setFlashing(boolean flashing) {
        this.flashing = flashing;
    }

    public boolean isFlashing() {
        return flashing;
    }

    /**
     * Builds overlays only when no build is running, no pinch is under way, a rebuild was
     * requested and the container is empty. The empty check keeps these per-frame calls from
     * adding duplicates. After that, it runs the one-time flash if one was asked for.
     */
    public void recalculateAndFlashAnnotations() {
        Log.d(DispatcherViewGroup.class.getName(), "recalculateAndFlashAnnotations : page = " +
                this.pageNumber);
        if (!this.isFlashing() &&
                !isScaling && this.shouldRecalculateAnnotations &&
                annotations_insert_point.getChildCount() == 0) {
            final com.radaee.pdf.Matrix leftMatrix =
                    this.scaler.makeLeftMatrix();
            final float left = this.scaler.computeLeft(false);
            final float top = this.scaler.getRectTop();
            final Page page1 = this.renderResult.getPageArray()[0];
            final Page page2 = this.renderResult.getPageArray()[1];
            this.flashing = true;
            // With no first page, flashing is reset and the method returns, which also skips the
            // flash step below.
            if (page1 == null) {
                this.flashing = false;
                return;
            }
            // The count comes from the render result, not from the page, so it must match the page
            // at the same index.
            final int annot_count = this.renderResult.getAnnotCountArray()[0];
            for (int i = 0; i < annot_count; i++) {
                final Page.Annotation annotation = page1.GetAnnot(i);
                this.drawAnnotation(annotation, leftMatrix, left, top);
            }

            if (page2 != null) {
                final com.radaee.pdf.Matrix matrix =
                        this.scaler.makeRightMatrix();
                // The offsets are read again after the right matrix is built, not reused from the
                // left page.
                final float rLeft = this.scaler.computeLeft(false);
                final float rTop = this.scaler.getRectTop();
                final int annot_count2 = this.renderResult.getAnnotCountArray()[1];
                for (int i = 0; i < annot_count2; i++) {
                    final Page.Annotation annotation = page2.GetAnnot(i);
                    this.drawAnnotation(annotation, matrix, rLeft, rTop);
                }
            }
            this.shouldRecalculateAnnotations = false;
        }
        // Clearing the request and setting didFlashAnnotations keeps later frames from flashing
        // again.
        if (!this.didFlashAnnotations && this.shouldFlashAnnotations) {
            this.shouldFlashAnnotations = false;
            this.didFlashAnnotations = true;
            this.invalidateAnimated();
        }
    }

    /**
     * Reads each channel from a string resource. A non-numeric value throws NumberFormatException.
     * Each channel should lie in 0-255 for Color.argb.
     */
    private int computeOverlayColor() {
        final int a = Integer.parseInt(context.getString(R.string.kLinkColorA));
        final int r = Integer.parseInt(context.getString(R.string.kLinkColorR));
        final int g = Integer.parseInt(context.getString(R.string.kLinkColorG));
        final int b = Integer.parseInt(context.getString(R.string.kLinkColorB));
        return Color.argb(a, r, g, b);
    }

    /**
     * Same RGB as the link color with alpha 0, so the flash animation changes only opacity.
     */
    private int computeOverlayColorTransparent() {
        final int r = Integer.parseInt(context.getString(R.string.kLinkColorR));
        final int g = Integer.parseInt(context.getString(R.string.kLinkColorG));
        final int b = Integer.parseInt(context.getString(R.string.kLinkColorB));
        return Color.argb(0, r, g, b);
    }

    /**
     * Maps the annotation rectangle in place into view coordinates and adds an overlay of that
     * size at the page offset. Example: a mapped rect [100,200,300,260] with left 40 and top 10
     * gives a 200x60 overlay at margins (140,210). Only link annotations with a URI get one.
     */
    public void drawAnnotation(final Page.Annotation annotation, com.radaee.pdf.Matrix matrix, float left, float top) {
        final float[] rect = annotation.GetRect();
        matrix.TransformRect(rect);

        final RelativeLayout layout = new RelativeLayout(context);
        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams((int) (rect[2] - rect[0]), (int) (rect[3] - rect[1]));
        rlparams.leftMargin = (int) (rect[0] + left);
        rlparams.topMargin = (int) (rect[1] + top);


        final ImageView imageView = new ImageView(context);
        RelativeLayout.LayoutParams iv_rlparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final String uri = annotation.GetURI();

        if (annotation.GetType() == ANNOTATION_LINK && uri != null) {
            // Keeps the colon and lowercases it, so a URI starting with Audio: gives audio:. With
            // no colon, indexOf gives -1 and the protocol is empty, so no icon is chosen.
            String protocol = uri.substring(0, uri.indexOf(':') + 1).toLowerCase();

            Log.d(TAG, "annotation uri (info): " + uri);

            if (protocol.equals("youtube:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (protocol.equals("embed:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (protocol.equals("embedoverlaytopleft:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (protocol.equals("embedoverlaytop:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (protocol.equals("embedoverlaytopright:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (protocol.equals("embedoverlayleft:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iv_rlparams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else if (protocol.equals("embedoverlay:") || protocol.equals("videooverlay:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.CENTER_IN_PARENT);
            } else if (protocol.equals("embedoverlayright:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iv_rlparams.addRule(RelativeLayout.CENTER_VERTICAL);
            } else if (protocol.equals("embedoverlaybottomleft:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else if (protocol.equals("embedoverlaybottom:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else if (protocol.equals("embedoverlaybottomright:")) {
                imageView.setImageResource(R.drawable.movie);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else if (protocol.equals("audio:") || protocol.equals("audiooverlay:")) {
                imageView.setImageResource(R.drawable.audio);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (protocol.equals("slideshow:")) {
                imageView.setImageResource(R.drawable.slide);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                iv_rlparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else if (protocol.equals("slideup:")) {
                // A slide-up gets its own scrolling view. Nulling the params keeps this generic
                // overlay from being added at all.
                setupSlideUpAnnotation(uri.substring(uri.indexOf(':') + 1), rect, left, top);
                rlparams = null;
            } else if (protocol.equals("videolink:")) {
                // video links get no icon
            }

            // The listener captures the mapped rect and offsets, so a click uses the positions
            // from when the overlay was built.
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClickableAnnotation(layout, uri, rect, left, top);
                }

            });

            // Any other scheme, including an unknown one, still gets an overlay with an empty icon
            // and the click handler.
            if (rlparams != null) {
                layout.addView(imageView, iv_rlparams);
                annotations_insert_point.addView(layout, rlparams);
            }
        }
    }

    /**
     * Inflates the slide-up layout against the container only to get RelativeLayout params, with
     * no attach. It places the image horizontally by left margin and vertically by padding height.
     * Any failure, such as a missing image, is logged and no view is added.
     */
    private void setupSlideUpAnnotation(
            String imageName,
            float[] rect,
            float left,
            float top
    ) {
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            VScroll slideUpView =
                    (VScroll) inflater.inflate(
                            R.layout.widget_slide_up,
                            (ViewGroup) findViewById(R.id.annotations_insert_point),
                            false
                    );
            ImageView imageView = (ImageView) slideUpView.findViewById(R.id.img_slideup);
            View paddingView = slideUpView.findViewById(R.id.vw_slideup_padding);

            LinearLayout.LayoutParams paddingLP = (LinearLayout.LayoutParams) paddingView.getLayoutParams();
            // The padding height pushes the image down so it starts at the annotation's top edge,
            // rect[1], plus the page's top offset.
            paddingLP.height = (int) (rect[1] + top);
            paddingView.setLayoutParams(paddingLP);

            imageView.setImageBitmap(generateFullSlideUpBitmap(imageName, rect));

            RelativeLayout.LayoutParams rllp =
                    (RelativeLayout.LayoutParams) slideUpView.getLayoutParams();
            rllp.leftMargin = (int) (rect[0] + left);
            slideUpView.setLayoutParams(rllp);

            // Added at the end of the container, above every overlay already there.
            slideUpView.setVisibility(VISIBLE);
            ((ViewGroup) findViewById(R.id.annotations_insert_point)).addView(
                    slideUpView,
                    annotations_insert_point.getChildCount()
            );

        } catch (Exception e) {
            Log.w(TAG, "setupSlideUpAnnotation : " + e);
        }
    }

    /**
     * Loads the image from the slideups folder without density scaling and scales it so its width
     * matches the annotation at the current target zoom. Example: a 300 px wide rect, a 1200x4000
     * image and zoom 1 give ratio 0.25 and 300x1000; zoom 2 gives 600x2000.
     */
    private Bitmap generateFullSlideUpBitmap(String imageName, float[] rect) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // decodeFile returns null when the file cannot be read. The exception that follows in
        // getWidth is caught in setupSlideUpAnnotation.
        Bitmap fullBitmap = BitmapFactory.decodeFile(magazine_path + "/slideups/" + imageName, options);

        int annotationW = (int) (rect[2] - rect[0]);
        int fullBitmapW = fullBitmap.getWidth();
        float ratioRect2Bitmap = annotationW / ((float) fullBitmapW);

        int newBitmapH = (int) (fullBitmap.getHeight() * smoothZoom * ratioRect2Bitmap);
        int newBitmapW = (int) (fullBitmap.getWidth() * smoothZoom * ratioRect2Bitmap);

        // Each side is capped at 4096 on its own, so a capped bitmap can lose the image's aspect
        // ratio.
        if (newBitmapH > 4096) {
            newBitmapH = 4096;
        }
        if (newBitmapW > 4096) {
            newBitmapW = 4096;
        }

        Bitmap newBitmap = null;

        try {
            newBitmap = Bitmap.createScaledBitmap(fullBitmap, newBitmapW, newBitmapH, true);

            fullBitmap.recycle();

        } catch (Exception e) {
            Log.e(TAG, "generateFullSlideUpBitmap : " + e);
        }
        return newBitmap;
    }

    /**
     * Here the protocol excludes the colon. Every failure is caught and logged below, so a bad
     * page number, an out-of-range index or a missing activity for an intent does nothing visible.
     */
    private void handleClickableAnnotation(
            final RelativeLayout layout,
            final String uri,
            final float[] rect,
            final float left,
            final float top
    ) {
        try {
            int uriColonPos = uri.indexOf(':');
            String protocol = uri.substring(0, uriColonPos).toLowerCase();

            if (protocol.equals("page")) {
                // Page links are 1-based; one is subtracted for the pager index.
                int page = Integer.parseInt(uri.substring(uri.indexOf(':') + 1)) - 1;

                if (multiscroll) {
                    ScreenSlideActivity activity = (ScreenSlideActivity) context;
                    // In multiscroll mode, a page is found by section on the horizontal pager and
                    // by position on that section's vertical pager.
                    int horizontal_page = activity.getSectionForPageArray()[page];
                    int vertical_page = activity.getPageInSectionArray()[page];

                    activity.getHorizontalViewPager().setCurrentItem(horizontal_page);
                    activity.getCurrentVerticalFragment().getPager().setCurrentItem(vertical_page);

                } else {
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    int currentOrientation = display.getOrientation();

                    // Only landscape rotations change the index; portrait uses it as is. In
                    // double-page mode, index 4 gives floor(2)=2. In single-page mode, index 3
                    // gives ceil(1.5)=2.
                    switch (currentOrientation) {
                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            if (!((ScreenSlideActivity) context).getDoublePage() && page > 0) {
                                page = (int) Math.ceil(page / 2.0F);
                            } else if (((ScreenSlideActivity) context).getDoublePage()) {
                                page = (int) Math.floor(page / 2.0F);
                            }
                            break;
                    }

                    ((ScreenSlideActivity) context).getHorizontalViewPager()
                            .setCurrentItem(page);
                }
            } else if (protocol.equals("youtube")
                    ||
                    protocol.equals("embed")
                    ||
                    protocol.equals("embedoverlaytopleft")
                    ||
                    protocol.equals("embedoverlaytop")
                    ||
                    protocol.equals("embedoverlaytopright")
                    ||
                    protocol.equals("embedoverlayleft")
                    ||
                    protocol.equals("embedoverlay")
                    ||
                    protocol.equals("embedoverlayright")
                    ||
                    protocol.equals("embedoverlaybottomleft")
                    ||
                    protocol.equals("embedoverlaybottom")
                    ||
                    protocol.equals("embedoverlaybottomright")
                    ) {
                // Everything after the first colon. Inside it, the video id is cut from the text
                // that follows.
                String idStr = uri.substring(uri.indexOf(':') + 1);
                if (uri.contains("youtu.be")) { // YouTube link
                    // For text ending in /abc123?t=5, the id runs from after the last slash to the
                    // question mark, giving abc123. With no question mark it runs to the end.
                    int id_idx = idStr.lastIndexOf('/') + 1;
                    int end_idx = idStr.indexOf('?', id_idx);
                    if (end_idx == -1) {
                        idStr = idStr.substring(id_idx);
                    } else {
                        idStr = idStr.substring(id_idx, end_idx);
                    }
                    this.handleYouTubeAnnotation(layout, idStr);
                } else if (uri.contains("youtube.com")) { // YouTube link
                    // For text ending in watch?v=abc123&t=5, the id runs from after the last v= to
                    // the next ampersand, giving abc123.
                    int id_idx = idStr.lastIndexOf("v=") + 2;
                    int end_idx = idStr.indexOf('&', id_idx);
                    if (end_idx == -1) {
                        idStr = idStr.substring(id_idx);
                    } else {
                        idStr = idStr.substring(id_idx, end_idx);
                    }
                    this.handleYouTubeAnnotation(layout, idStr);
                } else if (uri.endsWith(".mp4") || uri.endsWith(".mov")) { // General video link
                    this.handleVideoAnnotation(layout, idStr, false);
                }
            } else if (protocol.equals("videooverlay")) { // embedded video
                // videooverlay and videolink both play in the activity's embedded video area, not
                // in the overlay.
                this.handleVideoAnnotation(layout, uri.substring(uri.indexOf(':') + 1), true);
            } else if (protocol.equals("videolink")) { // general video link
                this.handleVideoAnnotation(layout, uri.substring(uri.indexOf(':') + 1), true);
            } else if (protocol.equals("slideshow") || protocol.equals(
                    "slideshowlink"
            )) { // slideshow
                this.showSlides(uri.substring(uri.indexOf(':') + 1));
            } else if (protocol.equals("audio") || protocol.equals("audiolink") || protocol.equals(
                    "audiooverlay"
            )) {
                this.handleAudioAnnotation(layout, uri.substring(uri.indexOf(':') + 1));
            } else if (protocol.equals("slideup")) {
                // slide-ups are shown by their own view
            } else {
                // open any custom URI
                Intent viewIntent =
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(uri)
                        );
                context.startActivity(viewIntent);
            }
        } catch (Exception e) {
            Log.w(TAG, "handleClickableAnnotation : " + e);
        }
    }

    /**
     * Starts the slideshow activity with the slideshow id and the magazine path as extras.
     */
    private void showSlides(String path) {
        Intent intent = new Intent(context, ActSlideShow.class);
        intent.putExtra("slideshow_id", path);
        intent.putExtra("magazine_path", magazine_path);
        context.startActivity(intent);
    }

    /**
     * For embedded video, inflates a player into the activity's video area at index 0 and makes
     * that area visible. Otherwise it puts a black full-size container with a new VideoView inside
     * the overlay. Either way playback starts at once, and every click adds a new view.
     */
    private void handleVideoAnnotation(RelativeLayout layout, String url, boolean isEmbedded) {
        VideoView videoView;
        if (isEmbedded) {
            RelativeLayout videoLayout =
                    ((ScreenSlideActivity) context).getVideoLayout();
            videoLayout.setVisibility(VISIBLE);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout fl =
                    (FrameLayout) inflater.inflate(
                            R.layout.widget_vpv_embedded,
                            videoLayout,
                            false
                    );
            videoView = (VideoView) fl.findViewById(R.id.vpv_embedded);
            videoView.setMediaController(new MediaController(context));

            videoLayout.addView(fl, 0);

        } else {
            videoView = new VideoView(context);
            videoView.setMediaController(new MediaController(context));

            RelativeLayout p = new RelativeLayout(context);
            p.setBackgroundColor(Color.BLACK);
            p.setGravity(Gravity.CENTER_VERTICAL);
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            p.setLayoutParams(lp);
            p.addView(videoView);

            layout.addView(p);
        }

        videoView.setVideoURI(Uri.parse(url));
        videoView.requestFocus();
        videoView.start();

    }

    /**
     * Stops and releases every tracked player, then empties the map, so a later tap on any overlay
     * creates a fresh player.
     */
    public void destroyAudioAnnotations() {
        System.out.println(audioPlayers);
        for (Map.Entry<RelativeLayout, MediaPlayer> entry : this.audioPlayers.entrySet()) {
            MediaPlayer mediaPlayer = entry.getValue();
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        this.audioPlayers.clear();
    }

    /**
     * Pauses every other overlay's player, then toggles this overlay's player. The first tap
     * creates the player and prepares it in the background, and playback starts in onPrepared.
     */
    private void handleAudioAnnotation(final RelativeLayout layout, String url) {
        try {
            for (Map.Entry<RelativeLayout, MediaPlayer> entry : this.audioPlayers.entrySet()) {
                RelativeLayout layoutIt = entry.getKey();
                if (layoutIt != layout) {
                    MediaPlayer iMediaPlayerIt = entry.getValue();
                    iMediaPlayerIt.pause();
                }
            }

            MediaPlayer mediaPlayer = this.audioPlayers.get(layout);
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                this.audioPlayers.put(layout, mediaPlayer);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer mp) {
                        Log.d(TAG, "Play audio on completion : " + mp.getDuration());
                        // On completion the player is released and removed, so the next tap on
                        // this overlay builds a new one.
                        mp.stop();
                        mp.release();
                        // a released player must not be reused or stopped again
                        if (audioPlayers.get(layout) == mp) {
                            audioPlayers.remove(layout);
                        }
                    }
                });
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    public void onPrepared(final MediaPlayer mp) {
                        Log.d(TAG, "Play audio on prepared : " + mp.getDuration());
                        mp.start();
                    }
                });
                mediaPlayer.setDataSource(context, Uri.parse(url));
                mediaPlayer.prepareAsync();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Log.d(TAG, "Play audio : " + e.getClass().getName() + "|" + e.getMessage());
        }
    }

    /**
     * Puts a black full-size container with the fixed id into the overlay and adds a YouTube
     * player fragment into it through the activity's fragment manager. Initialization uses the API
     * key string resource.
     */
    private void handleYouTubeAnnotation(RelativeLayout layout, final String info) {
        final RelativeLayout p = new RelativeLayout(context);
        p.setBackgroundColor(Color.BLACK);
        p.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        p.setLayoutParams(lp);
        p.setId(CONTENT_VIEW_ID);

        final YouTubePlayerFragment f = new YouTubePlayerFragment();
        f.initialize(
                context.getString(R.string.google_api_key),
                new YouTubePlayer.OnInitializedListener() {

                    @Override
                    public void onInitializationSuccess(
                            YouTubePlayer.Provider provider,
                            YouTubePlayer player,
                            boolean wasRestored
                    ) {
                        Log.d(TAG, player + "");
                        // A restored player keeps its earlier state, so a video is loaded and
                        // played only on a fresh start.
                        if (!wasRestored) {
                            player.setFullscreen(false);
                            player.setShowFullscreenButton(false);
                            player.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
                            player.loadVideo(info);
                            player.play();
                        }

                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult r) {
                        Log.d(TAG, r + "");
                    }
                }
        );

        ((FragmentActivity) context).getFragmentManager()
                .beginTransaction()
                .add(CONTENT_VIEW_ID, f, info)
                .commit();

        // commit only schedules the transaction, so this container is already in the hierarchy
        // when the fragment manager looks up CONTENT_VIEW_ID.
        layout.addView(p);
    }

    //---------------------------------------------------//
    //--------------Gesture listeners--------------------//
    //---------------------------------------------------//

    public interface MyOnSwipeListener {
        /**
         * Called from onFling with the dominant direction of a fling long enough to count.
         */
        public void onSwipe(View view, DIRECTION direction);
    }

    public interface MyOnScrollListener {
        /**
         * Called from onScroll with the end coordinate on the dominant axis, not a distance.
         */
        public void onScroll(View view, float distance, DIRECTION direction);
    }

    public interface MyOnPanListener {
        /**
         * Called on every non-pinch scroll step with the raw step distances. The direction is null
         * when the axes tie.
         */
        public void onPan(View view, float distanceX, float distanceY, DIRECTION direction);
    }

    public interface MyOnDoubleTapListener {
        public void onDoubleTap(View view, float x, float y);
    }

    public interface MyOnSingleTapListener {
        public void onSingleTap(View view);
    }

    public interface MyOnScaleListener {
        /**
         * Receives the boosted target zoom and the pinch focus point.
         */
        public void onScale(View view, float scale, float x, float y);
    }

    //---------------------------------------------------//
    //--------------Animation directions-----------------//
    //---------------------------------------------------//

    public enum DIRECTION {
        /**
         * The gesture code in this class reports null rather than NONE when it finds no direction.
         */
        NONE,
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }
}
