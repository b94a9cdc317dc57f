/*
 * Shows one pager page: it reads a page index and layout flags from its arguments and maps the
 * index to a PDF page. It then decodes one or two PNG thumbnails from the magazine directory and
 * draws them side by side into one bitmap, which becomes the background image of a
 * DispatcherViewGroup. The fragment must be built through create, so that onCreate finds its
 * arguments, and it must be attached to a ScreenSlideActivity, which supplies the pagers, the
 * document path and the thumbnail directory. onCreate fills the fields that createView reads. The
 * lifecycle callbacks only log the page index and PDF page.
 */
package com.quamerix.mipade.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;
import com.quamerix.mipade.R;

import java.io.File;

public class ScreenSlidePageFragment extends Fragment implements FragmentLifecycle {
    public static final String ARG_PAGE_COUNT = "page_count";
    public static final String ARG_MAGAZINE_PATH = "magazine_path";
    public static final String ARG_PAGE = "page";
    public static final String ARG_SINGLE = "single";
    public static final String ARG_FIRST_SINGLE = "first_single";
    public static final String ARG_LAST_SINGLE = "last_single";
    public static final String ARG_MULTISCROLL = "multiscroll";
    /**
     * Horizontal gap in pixels between the left and right thumbnails; at zero the two pages touch.
     */
    private static final float pageSpacing = 0;

    private String TAG = ScreenSlidePageFragment.class.getName();
    /**
     * Always this instance, assigned in the initializer block below and handed out by getFragment.
     */
    public final Fragment fragment;
    private int mPageNumber;
    private int mPdfPageNumber;
    private int mPageCount;
    private DispatcherViewGroup rootView = null;
    private Bitmap resultBitmap = null;
    private String magazine_path;
    private boolean mSingle;
    private boolean mFirstSingle;
    private boolean mLastSingle;
    private boolean mMultiscroll;
    private ForegroundImageView foregroundView = null;
    /**
     * Only stored and returned through its setter and getter; nothing in this class reads it.
     */
    private boolean flashedFromHorizontalPager = false;

    {
        fragment = this;
    }

    /**
     * The values go into the argument Bundle rather than fields because the framework restores
     * arguments when it recreates a fragment through its no-argument constructor.
     */
    public static ScreenSlidePageFragment create(int pageCount, String magazine_path, boolean isSingle, boolean firstSingle, boolean lastSingle, boolean multiscroll, int pageNumber) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_COUNT, pageCount);
        args.putString(ARG_MAGAZINE_PATH, magazine_path);
        args.putInt(ARG_PAGE, pageNumber);
        args.putBoolean(ARG_SINGLE, isSingle);
        args.putBoolean(ARG_FIRST_SINGLE, firstSingle);
        args.putBoolean(ARG_LAST_SINGLE, lastSingle);
        args.putBoolean(ARG_MULTISCROLL, multiscroll);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is only non-null when the fragment came from create, so any other
        // construction fails here.
        mPageCount = getArguments().getInt(ARG_PAGE_COUNT);
        magazine_path = getArguments().getString(ARG_MAGAZINE_PATH);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mSingle = getArguments().getBoolean(ARG_SINGLE);
        mFirstSingle = getArguments().getBoolean(ARG_FIRST_SINGLE);
        mLastSingle = getArguments().getBoolean(ARG_LAST_SINGLE);
        mMultiscroll = getArguments().getBoolean(ARG_MULTISCROLL);
    }

    /**
     * In single mode the index is the PDF page. In spread mode index 0 is always page 0. With
     * first single, page 0 stands alone, so index 3 gives 3*2-1 = 5 (pages 5 and 6); without it,
     * index 3 gives 6 (pages 6 and 7).
     */
    int computePdfPageNumber() {
        int pdfPage;
        int pageId = getPageNumber();
        if (mSingle) pdfPage = pageId;
        else if (pageId == 0) pdfPage = 0;
        else if (pageId > 0 && mFirstSingle) pdfPage = (pageId * 2) - 1;
        else pdfPage = (pageId * 2);
        return pdfPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    /**
     * Any failure, such as a missing thumbnail, a host that is not a ScreenSlideActivity or a
     * wrong root view type, is logged, and the method returns null instead of a view.
     */
    public View createView(LayoutInflater inflater, ViewGroup container) {
        try {
            ScreenSlideActivity activity = (ScreenSlideActivity) getActivity();
            rootView = (DispatcherViewGroup) inflater.inflate(R.layout.fragment_screen_page, container, false);
            rootView.setPagers(activity.getHorizontalViewPager(), activity.getVerticalViewPager());
            Bitmap leftThumbnail;
            Bitmap rightThumbnail = null;
            int width;
            int height;
            foregroundView = rootView.findViewById(R.id.pdf_area_foreground);
            mPdfPageNumber = computePdfPageNumber();
            foregroundView.setBackgroundView(rootView);
            foregroundView.setPDFPath(activity.getDocument());
            // decodeFile returns null when the PNG is missing or unreadable, and the getWidth call
            // below then throws into the catch block.
            leftThumbnail = createThumbnailBitmap(mPdfPageNumber);
            rootView.setMultiscroll(mMultiscroll);
            // Three cases show one page: single mode, PDF page 0 when the first page stands alone,
            // and the last page when it stands alone (for example page 9 of 10 with last single
            // set). In each case the canvas takes the left thumbnail's size.
            if (mSingle) {
                width = leftThumbnail.getWidth();
                height = leftThumbnail.getHeight();
                foregroundView.setSingle(true);
                rootView.setSingle(true);
            } else if (mPdfPageNumber == 0 && mFirstSingle) {
                width = leftThumbnail.getWidth();
                height = leftThumbnail.getHeight();
                foregroundView.setSingle(true);
                rootView.setSingle(true);
            } else if (mPdfPageNumber == mPageCount - 1 && mLastSingle) {
                width = leftThumbnail.getWidth();
                height = leftThumbnail.getHeight();
                foregroundView.setSingle(true);
                rootView.setSingle(true);
            } else {
                // For a spread the canvas is the sum of both widths, but only the left thumbnail's
                // height; a taller right page is cut off at the bottom.
                rightThumbnail = createThumbnailBitmap(mPdfPageNumber + 1);
                width = leftThumbnail.getWidth() + rightThumbnail.getWidth();
                height = leftThumbnail.getHeight();
                foregroundView.setSingle(false);
                rootView.setSingle(false);
            }

            rootView.setPageNumber(mPdfPageNumber);
            foregroundView.setPageNumber(mPdfPageNumber);
            // Kept in a field so getResultBitmap can return the composed page after the thumbnails
            // are freed.
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);

            createThumbnailPage(canvas, leftThumbnail, rightThumbnail);
            // The thumbnails' pixels are already copied into resultBitmap, so they are recycled at
            // once to release their memory.
            leftThumbnail.recycle();
            if (rightThumbnail != null)
                rightThumbnail.recycle();
            ImageView pageImageView = rootView.findViewById(R.id.pdf_area_background);
            pageImageView.setImageBitmap(resultBitmap);
            return rootView;
        } catch (Exception e) {
            Log.e(getClass().getName(), "" + e, e);
        }
        return null;
    }

    /**
     * Builds the path "<activity magazine path>/<id>.png" from the activity's path rather than the
     * magazine_path argument, and decodes at ARGB_8888 to match the result bitmap.
     */
    private Bitmap createThumbnailBitmap(int thumbnailId) {
        String pagepath = ((ScreenSlideActivity) getActivity()).getMagazinePath() + "/" + thumbnailId + ".png";
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inInputShareable = false;
        return BitmapFactory.decodeFile(pagepath, options);
    }

    private void createThumbnailPage(Canvas canvas, Bitmap leftThumbnail, Bitmap rightThumbnail) {
        // With an 800-pixel-wide left page and zero spacing, the right page is drawn starting at x
        // = 800.
        canvas.drawBitmap(leftThumbnail, 0, 0, null);
        if (rightThumbnail != null)
            canvas.drawBitmap(rightThumbnail, leftThumbnail.getWidth() + pageSpacing, 0, null);
    }

    /**
     * Parses summary.xml in magazine_path as a property list array; any parse error, or a root
     * that is not an array, is caught and gives null.
     */
    private NSArray listSummaries() {
        try {
            return (NSArray) PropertyListParser.parse(new File(magazine_path, "summary.xml"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // These log lines compute the PDF page again from the current fields instead of reading
        // mPdfPageNumber, which createView sets.
        Log.d(TAG, "onViewStateRestored id:" + getPageNumber() + "|" + computePdfPageNumber());
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onStart() {
        Log.d(TAG, "onStart id:" + getPageNumber() + "|" + computePdfPageNumber());
        super.onStart();
    }

    @Override
    public void onPauseFragment() {
        Log.d(TAG, "onPauseFragment id:" + getPageNumber() + "|" + computePdfPageNumber());
    }

    @Override
    public void onResumeFragment() {
        Log.d(TAG, "onResumeFragment id:" + getPageNumber() + "|" + computePdfPageNumber());
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume id:" + getPageNumber() + "|" + computePdfPageNumber());
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause id:" + getPageNumber() + "|" + computePdfPageNumber());
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        // Runs before onCreate, so the numbers logged here come from the field defaults rather
        // than the arguments.
        Log.d(TAG, "onAttach id:" + getPageNumber() + "|" + computePdfPageNumber());
        super.onAttach(activity);
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public Bitmap getResultBitmap() {
        return resultBitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void setFlashedFromHorizontalPager(boolean b) {
        flashedFromHorizontalPager = b;
    }

    public boolean isFlashedFromHorizontalPager() {
        return flashedFromHorizontalPager;
    }

    /**
     * Zero until createView has run.
     */
    public int getPdfPageNumber() {
        return mPdfPageNumber;
    }

    boolean isOdd(int number) {
        // Tests the lowest bit, which gives the right answer for negative numbers too: -3 & 1 is
        // 1.
        return (number & 1) != 0;
    }
}
