/*
 * Draws translucent boxes over the link annotations of one or two PDF pages, plus a movie, audio
 * or slide icon for links whose URI starts with a recognised media command. setPageNumber picks
 * the page or page pair, builds the AnnotationScaler and flags a rebuild. The next onDraw then
 * calls recalculateAndFlashAnnotations, which runs drawAnnotation on every annotation to fill the
 * left and right rect lists and their icon maps. onDraw maps each stored rect through the scaler's
 * per-page matrix and offsets before painting it. setSingle must come before setPageNumber, and
 * setPageNumber must come before setTransformationMatrix or the first draw, since both use the
 * scaler and the pages.
 */
package com.quamerix.mipade.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quamerix.mipade.R;
import com.quamerix.mipade.engine.AnnotationScaler;
import com.quamerix.mipade.engine.ScreenSlideActivity;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AnnotationOverlay  extends View {

	private Context context;
	private Paint paint;

	private Page leftPage;
	private Page rightPage;

	/**
	 * Rects of the left page's link annotations as returned by GetRect, in annotation order. The
	 * same array instances are keys in leftBitmaps, so lookups go by array identity, not by value.
	 */
	private ArrayList<float[]> leftRects = new ArrayList<float[]>();
	private Map<float[], Bitmap> leftBitmaps = new HashMap<float[], Bitmap>();
	/**
	 * Maps each icon bitmap to the rect where it is drawn, in the same coordinates as its link
	 * rect. It is keyed by the Bitmap instance that leftBitmaps returns.
	 */
	private Map<Bitmap, float[]> leftBitmapRects = new HashMap<Bitmap, float[]>();

	private ArrayList<float[]> rightRects = new ArrayList<float[]>();
	private Map<float[], Bitmap> rightBitmaps = new HashMap<float[], Bitmap>();
	private Map<Bitmap, float[]> rightBitmapRects = new HashMap<Bitmap, float[]>();

	/**
	 * The overlay's own copy of the view matrix; setTransformationMatrix copies into it and
	 * forwards its nine values to the scaler.
	 */
	private Matrix transformationMatrix = new Matrix();
	/**
	 * Per-page matrix from the scaler, replaced on every draw, first for the left page and then
	 * for the right page.
	 */
	private com.radaee.pdf.Matrix pdfMatrix = null;
	
	/**
	 * True until the first rebuild, so the links flash only once for each overlay instance.
	 */
	private boolean flash_annotations = true;
	private Integer pageNumber = 0;
	
	private AnnotationScaler scaler;
	
	/**
	 * shouldRecalculateAnnotations defers the rebuild from setPageNumber to the next onDraw;
	 * visibleOverlay is only stored and returned here.
	 */
	private boolean shouldRecalculateAnnotations = true, visibleOverlay = false;
	/**
	 * Annotation type code that drawAnnotation treats as a link; annotations of any other type are
	 * skipped entirely.
	 */
	final int ANNOTATION_LINK = 2;
    private boolean mSingle;
    
	public final static int PDF_VIEW_STYLE_DUAL						= 6;				//双页视图
	
	public final String TAG = AnnotationOverlay.class.getName();
	
	/**
	 * Slide-up views already shown, keyed by their text so that each one is inflated only once.
	 */
	private HashMap<String, VerticalScrollview> slideUps = new HashMap<String, VerticalScrollview>();
	
	public AnnotationOverlay(Context context) {
		this(context, null);
		init(context);
	}

	public AnnotationOverlay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		init(context);
	}

	public AnnotationOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Applies the link alpha to the whole view at once, together with the new visibility. An
	 * unchanged visibility returns before anything is parsed or set.
	 */
	@Override
	public void setVisibility(final int visibility) {
		if (getVisibility() == visibility) {
			return;
		} else {
			// kLinkColorA is read as 0 to 255 and divided by 255, so "128" gives about 0.5.
			float alpha = (float) (Integer.parseInt(context.getString(R.string.kLinkColorA))/255.0);
			Animation animation;
			if (visibility == View.VISIBLE) {
				animation = new AlphaAnimation(alpha, 0);
			} else {
				animation = new AlphaAnimation(0, alpha);
			}
			animation.setDuration(300);
			// The listener is attached but the animation itself is never started
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					AnnotationOverlay.super.setAlpha(alpha);
					AnnotationOverlay.super.setVisibility(visibility);
				}
			});
			super.setAlpha(alpha);
			super.setVisibility(visibility);
			invalidate();
		}
	}

	/**
	 * Rebuilds the rect lists if a page change is pending, then paints each left rect and icon,
	 * and in two-page mode each right rect and icon. Every rect is copied before TransformRect, so
	 * the stored page rects stay untouched for the next draw.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (shouldRecalculateAnnotations) {
			recalculateAndFlashAnnotations();
		}

		if (leftRects == null)
			return;

		pdfMatrix = scaler.makeLeftMatrix();
		float[] point, bitmapPoint, bitmapBounds;
		Bitmap bitmap;

		// dx and dy place the transformed rects within this view; they are read again after
		// makeRightMatrix for the right page.
		float dx = scaler.computeLeft(false);
		float dy = scaler.getRectTop();

		for (float[] rect : leftRects) {
			point = new float[4];
			point[0] = rect[0];
			point[1] = rect[1];
			point[2] = rect[2];
			point[3] = rect[3];

			pdfMatrix.TransformRect(point);

			canvas.drawRect(new RectF(point[0]+dx, point[1]+dy, point[2]+dx, point[3]+dy), paint);
			
			// Only rects whose link carried a media command have an icon entry.
			if (leftBitmaps.containsKey(rect)) {
				bitmap = leftBitmaps.get(rect);

				bitmapBounds = leftBitmapRects.get(bitmap);
				bitmapPoint = new float[4];
				bitmapPoint[0] = bitmapBounds[0];
				bitmapPoint[1] = bitmapBounds[1];
				bitmapPoint[2] = bitmapBounds[2];
				bitmapPoint[3] = bitmapBounds[3];
				
				pdfMatrix.TransformRect(bitmapPoint);
				
				// left page icons are drawn at the top-left corner of their transformed rect
				canvas.drawBitmap(bitmap, bitmapPoint[0]+dx, bitmapPoint[1]+dy, paint);
				
			}
		}

		if (rightPage != null) {

			pdfMatrix = scaler.makeRightMatrix();
			dx = scaler.computeLeft(false);
			dy = scaler.getRectTop();
			for (float[] rect : rightRects) {
				point = new float[4];
				point[0] = rect[0];
				point[1] = rect[1];
				point[2] = rect[2];
				point[3] = rect[3];
				
				pdfMatrix.TransformRect(point);
				canvas.drawRect(new RectF(point[0]+dx, point[1]+dy, point[2]+dx, point[3]+dy), paint);

				if (rightBitmaps.containsKey(rect)) {
					bitmap = rightBitmaps.get(rect);

					bitmapBounds = rightBitmapRects.get(bitmap);
					bitmapPoint = new float[4];
					bitmapPoint[0] = bitmapBounds[0];
					bitmapPoint[1] = bitmapBounds[1];
					bitmapPoint[2] = bitmapBounds[2];
					bitmapPoint[3] = bitmapBounds[3];
					
					pdfMatrix.TransformRect(bitmapPoint);
					// Right-page icons are centred on the transformed icon rect. For a rect from
					// 180 to 220 and a bitmap 40 px wide, posX is 180 + 20 - 20 = 180. Halving the
					// bitmap size uses integer division, so a width of 41 subtracts 20.
					float posX = bitmapPoint[0] + (bitmapPoint[2] - bitmapPoint[0])/ 2.0f - bitmap.getWidth() / 2;
					float posY = bitmapPoint[1] + (bitmapPoint[3] - bitmapPoint[1])/ 2.0f - bitmap.getHeight() / 2;
					canvas.drawBitmap(bitmap, posX+dx, posY+dy, paint);
					
				}
			}
		}
	}

	/**
	 * Flashes the overlay with a 300 ms fade from 0 up to the link alpha. Its end listener then
	 * starts a 300 ms fade back to 0 after a delay of kLinksFadeDelay seconds, and the view is set
	 * GONE when that fade ends. A delay string of "1.5" gives 1500 ms.
	 */
	public void invalidateAnimated() {
		float alpha = (float) (Integer.parseInt(context.getString(R.string.kLinkColorA))/255.0);
		int delay = (int) (Float.parseFloat(context.getString(R.string.kLinksFadeDelay))*1000.0f);
		
		Animation animationIn = new AlphaAnimation(0, alpha);
		animationIn.setDuration(300);
		final Animation animationOut = new AlphaAnimation(alpha, 0);
		animationOut.setStartOffset(delay);
		animationOut.setDuration(300);

		animationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AnnotationOverlay.super.setAlpha(alpha*3);
				AnnotationOverlay.super.setVisibility(View.VISIBLE);
				startAnimation(animationOut);
			}
		});
		animationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				AnnotationOverlay.super.setAlpha(alpha*3);
				AnnotationOverlay.super.setVisibility(View.GONE);
			}
		});
		
		startAnimation(animationIn);
		invalidate();
	}

	/**
	 * Builds the fill paint from the kLinkColorR, G and B resource strings as an opaque colour;
	 * transparency comes from the view alpha set in setVisibility and invalidateAnimated. Each
	 * string must parse as an integer, or construction throws NumberFormatException.
	 */
	private void init(Context context) {
		this.context = context;
		int a = Integer.parseInt(context.getString(R.string.kLinkColorA));
		int r = Integer.parseInt(context.getString(R.string.kLinkColorR));
		int g = Integer.parseInt(context.getString(R.string.kLinkColorG));
		int b = Integer.parseInt(context.getString(R.string.kLinkColorB));
		
		paint = new Paint();
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.rgb(r, g, b));
	}

	/**
	 * Clears and refills the left lists from every annotation of leftPage, and the right lists
	 * only when a right page exists. In single mode the right lists keep their old contents, but
	 * onDraw skips them because rightPage is null. The first call also starts the flash. Both
	 * flags are then cleared, so later draws reuse the lists until setPageNumber asks for a
	 * rebuild.
	 */
	public void recalculateAndFlashAnnotations() {
		
		leftRects.clear();
		leftBitmaps.clear();
		leftBitmapRects.clear();

		int annotationCount = leftPage.GetAnnotCount();
		for (int i = 0; i < annotationCount; ++i) {
			drawAnnotation(leftPage.GetAnnot(i), leftRects, leftBitmaps, leftBitmapRects);
		}

		if (rightPage != null) {
			rightRects.clear();
			rightBitmaps.clear();
			rightBitmapRects.clear();
			annotationCount = rightPage.GetAnnotCount();
			for (int i = 0; i < annotationCount; ++i) {
				drawAnnotation(rightPage.GetAnnot(i), rightRects, rightBitmaps, rightBitmapRects);
			}
		}
		
		if(flash_annotations) {
			invalidateAnimated(); // flash the links
		}
		flash_annotations = false;
		shouldRecalculateAnnotations = false;
	}

	// Collects the bounds of a link annotation and, for media commands, the icon to draw with its rect
	public void drawAnnotation(Page.Annotation annotation, ArrayList<float[]> lb_rects,													
													Map<float[], Bitmap> lb_imgs,Map<Bitmap,float[]> lb_imgRects) {
		float[] bounds, imgRect = null;
		Bitmap bitmap = null;
		float posX, posY;
		
		// Only link annotations with a URI are recorded; any other annotation returns without
		// adding anything.
		bounds = annotation.GetRect();
		if (annotation.GetType() == ANNOTATION_LINK) {
			String uri = annotation.GetURI();
			if(uri == null) {
				return;
			}							
			// The command is the URI prefix up to and including the first colon, lowercased, so
			// "YouTube:abc" gives "youtube:". With no colon, indexOf gives -1, the prefix is empty
			// and no icon is chosen, but the link rect is still added.
			int ix=uri.indexOf(':')+1;
			String command=uri.substring(0, ix).toLowerCase();
			
			// Centred icon: with bounds {100, 200, 300, 260} and a 40x30 bitmap, posX = 100 + 100
			// - 20 = 180 and posY = 200 + 30 - 15 = 215, giving an icon rect of {180, 215, 220,
			// 245}.
			if(command.equals("youtube:")||command.equals("embed:")){
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.movie);
				posX=bounds[0] + (bounds[2]-bounds[0])/2.0f - bitmap.getWidth()/2;
				posY=bounds[1] + (bounds[3]-bounds[1])/2.0f - bitmap.getHeight()/2;
				imgRect=new float[]{posX ,posY,bounds[0] + (bounds[2]-bounds[0])/2.0f + bitmap.getWidth()/2,bounds[1] + (bounds[3]-bounds[1])/2.0f + bitmap.getHeight()/2};
			}else if(command.equals("embedoverlaytopleft:")){									
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
				imgRect=new float[]{bounds[0],bounds[1],bounds[0]+bitmap.getWidth(),bounds[1]+bitmap.getHeight()};
			}else if(command.equals("embedoverlaytop:")){									
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.movie);
				posX=bounds[0] + (bounds[2]-bounds[0])/2.0f - bitmap.getWidth()/2;
				posY=bounds[1];	
				imgRect=new float[]{posX,posY,bounds[0] + (bounds[2]-bounds[0])/2.0f + bitmap.getWidth()/2,posY+bitmap.getHeight()};
			}else if(command.equals("embedoverlaytopright:")){									
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.movie);
				posX=bounds[2]-bitmap.getWidth();
				posY=bounds[1];									
				imgRect=new float[]{posX ,posY,bounds[2],posY+bitmap.getHeight()};
			}else if(command.equals("embedoverlayleft:")){									
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
				posX=bounds[0];									
				posY=bounds[1] + (bounds[3]-bounds[1])/2.0f - bitmap.getHeight()/2;
				imgRect=new float[]{bounds[0],posY,bounds[0]+bitmap.getWidth(),bounds[1] + (bounds[3]-bounds[1])/2.0f + bitmap.getHeight()/2};									
			}else if(command.equals("embedoverlay:")||command.equals("videooverlay:")){
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.movie);
				posX=bounds[0] + (bounds[2]-bounds[0])/2.0f - bitmap.getWidth()/2;
				posY=bounds[1] + (bounds[3]-bounds[1])/2.0f - bitmap.getHeight()/2;
				imgRect = new float[]{posX, posY, bounds[0] + (bounds[2]-bounds[0])/2.0f + bitmap.getWidth()/2, bounds[1] + (bounds[3]-bounds[1])/2.0f + bitmap.getHeight()/2};
			}else if(command.equals("embedoverlayright:")){									
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.movie);
				posX=bounds[2]-bitmap.getWidth();									
				posY=bounds[1] + (bounds[3]-bounds[1])/2.0f - bitmap.getHeight()/2;									
				imgRect=new float[]{posX,posY,bounds[2],bounds[1] + (bounds[3]-bounds[1])/2.0f + bitmap.getHeight()/2};
			}else if(command.equals("embedoverlaybottomleft:")){									
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.movie);
				posX=bounds[0];									
				posY=bounds[3]-bitmap.getHeight();									
				imgRect=new float[]{bounds[0],posY,bounds[0]+bitmap.getWidth(),bounds[3]};									
			}else if(command.equals("embedoverlaybottom:")){									
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.movie);
				posX =bounds[0]+(bounds[2]-bounds[0])/2.0f-bitmap.getWidth()/2;
				posY = bounds[3]-bitmap.getHeight()/2;
				imgRect = new float[]{posX,bounds[3]-bitmap.getHeight(),bounds[0]+(bounds[2]-bounds[0])/2.0f+bitmap.getWidth()/2,bounds[3]};
			}else if(command.equals("embedoverlaybottomright:")){									
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.movie);
				posX=bounds[2]-bitmap.getWidth();									
				posY=bounds[3]-bitmap.getHeight();									
				imgRect=new float[]{posX ,posY,bounds[2],bounds[3]};
			}else if(command.equals("audio:")){
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.audio);
				posX=bounds[0] + (bounds[2]-bounds[0])/2.0f - bitmap.getWidth()/2;
				posY=bounds[1] + (bounds[3]-bounds[1])/2.0f - bitmap.getHeight()/2;
				imgRect=new float[]{posX,posY,bounds[0] + (bounds[2]-bounds[0])/2.0f + bitmap.getWidth()/2,bounds[1] + (bounds[3]-bounds[1])/2.0f + bitmap.getHeight()/2};
			}else if(command.equals("slideshow:")){
				bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.slide);
				
				posX=bounds[0] + (bounds[2]-bounds[0])/2.0f - bitmap.getWidth()/2;
				posY=bounds[1] + (bounds[3]-bounds[1])/2.0f - bitmap.getHeight()/2;
				imgRect=new float[]{posX, posY, bounds[0] + (bounds[2]-bounds[0])/2.0f + bitmap.getWidth()/2, bounds[1] + (bounds[3]-bounds[1])/2.0f + bitmap.getHeight()/2};
			}else if(command.equals("slideup:")) {
				String slideupText = uri.substring(uri.indexOf(':') + 1);
			}else if(command.equals("videolink:")){
				
			}
			// An icon is stored under the same bounds array that is added below, which is how
			// onDraw finds it.
			if(bitmap != null) {
				lb_imgs.put(bounds,bitmap);
				lb_imgRects.put(bitmap,imgRect);
			}								

			// Every link gets its rect drawn, whether or not it has an icon.
			lb_rects.add(bounds);								
		}

	}

	/**
	 * Shows the slide-up image for a text only once. It inflates widget_slide_up into the
	 * insert_point container, sets the spacer height, loads /slideups/ plus the text without
	 * density scaling and resizes it by the page scale. It then positions the view and records it
	 * in slideUps.
	 */
	private void showSlideUp(PDFVPage page, String text, int i, int j, int width, int height) {
		if(slideUps.containsKey(text)) {
			return;
		}
			
		findViewById(R.id.insert_point).setVisibility(View.VISIBLE);
		
		
		LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		VerticalScrollview vscroll = (VerticalScrollview) inflater.inflate(R.layout.widget_slide_up, ((ViewGroup) findViewById(R.id.insert_point)), false);
		ImageView imageView = (ImageView) vscroll.findViewById(R.id.img_slideup);
		
		View spacer = vscroll.findViewById(R.id.vw_slideup_padding);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) spacer.getLayoutParams();
		params.height = height;
		
		spacer.setLayoutParams(params);
		
		float scale = page.GetScale();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		
		Bitmap bm = BitmapFactory.decodeFile("/slideups/"+text, options);
		// Each side is clamped to 4096 on its own, so a 3000 px tall image at scale 2 becomes 4096
		// tall while its width keeps the full scale factor.
		int hs = (int) (bm.getHeight() * scale);
		hs = hs>4096? 4096:hs;
		int ws = (int) (bm.getWidth() * scale);
		ws = ws>4096? 4096:ws;
		bm = Bitmap.createScaledBitmap(bm, ws, hs, true);
		
		imageView.setImageBitmap(bm);
		
		RelativeLayout.LayoutParams slideParams = (RelativeLayout.LayoutParams) vscroll.getLayoutParams();
		
		boolean dualPage = Boolean.parseBoolean(context.getString(R.string.kContinuousDoublePages));
		
		boolean isOdd = (page.GetPageNo() & 1) != 0;
		
		// Every branch here sets leftMargin to width + i.
		if((dualPage && isOdd)
    			|| (!dualPage && isOdd)
    			|| (!dualPage && !isOdd)) {
			slideParams.leftMargin = width + i  ;
		} else if((dualPage && !isOdd)
    			|| (!dualPage && !isOdd)) {
			slideParams.leftMargin = width +  i  ;
		}
		
		vscroll.setLayoutParams(slideParams);
		vscroll.setVisibility(View.VISIBLE);
		
		slideUps.put(text, vscroll);
		
		ViewGroup parent = (ViewGroup) findViewById(R.id.insert_point);
		// The insert index is the number of slide-ups recorded so far minus one, counted after the
		// put above.
		parent.addView(vscroll, slideUps.size()-1);
		
		
	}

	private void initScalerMatrix() {
		float[] matrixValues = new float[9];
		transformationMatrix.getValues(matrixValues);
		scaler.setMatrixValues(matrixValues);
	}

	public Matrix getTransformationMatrix() {
		return transformationMatrix;
	}

	/**
	 * Copies the values only when they differ, then forwards them to the scaler and redraws.
	 * Because the values are copied, later changes to the caller's matrix have no effect until
	 * this is called again.
	 */
	public void setTransformationMatrix(Matrix pdfViewMatrix) {
		if (!pdfViewMatrix.equals(transformationMatrix)) {
			transformationMatrix.set(pdfViewMatrix);
			initScalerMatrix();
			invalidate();
		}
	}

	public Integer getPageNumber() {
		return pageNumber;
	}

	/**
	 * In two-page mode any page above 0 is paired with the next one, so 3 shows pages 3 and 4,
	 * while page 0 or single mode shows one page. The view's context must be a ScreenSlideActivity
	 * with a document loaded. The rebuild itself waits for the next onDraw.
	 */
	public void setPageNumber(Integer pageNumber) {
		this.pageNumber = pageNumber;
		scaler = new AnnotationScaler(((ScreenSlideActivity)context).getDocument(), this, mSingle, pageNumber);

		initScalerMatrix();

		if (pageNumber > 0 && !mSingle) {
			leftPage = ((ScreenSlideActivity)context).getDocument().GetPage(pageNumber);
			rightPage = ((ScreenSlideActivity)context).getDocument().GetPage(pageNumber+1);
		} else {
			leftPage = ((ScreenSlideActivity)context).getDocument().GetPage(pageNumber);
			rightPage = null;
		}

		shouldRecalculateAnnotations = true;
		invalidate();
	}

	/**
	 * Only setPageNumber reads this, so it must be set before that call to take effect.
	 */
	public void setSingle(boolean single) {
		this.mSingle = single;
	}

	public boolean isVisibleOverlay() {
		return visibleOverlay;
	}

	public void setVisibleOverlay(boolean visibleOverlay) {
		this.visibleOverlay = visibleOverlay;
	}

}
