/*
 * Shows one section of the magazine as a vertical pager, so that each horizontal position can hold
 * several pages stacked vertically. The page argument arrives as a section index. onCreateView
 * swaps it for the section's first page and page count, taken from ScreenSlideActivity's arrays.
 * The inner adapter then creates a ScreenSlidePageFragment for each vertical position, offset from
 * that first page. When the primary vertical page changes, the adapter resets and restarts the
 * annotation flashing on that page's DispatcherViewGroup; the lifecycle overrides only call
 * through.
 */
package com.quamerix.mipade.engine;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class VerticalScreenSlidePageFragment extends Fragment implements FragmentLifecycle {
    public static final String ARG_PAGE_COUNT = "page_count";
    public static final String ARG_MAGAZINE_PATH = "magazine_path";
    public static final String ARG_PAGE = "page";
    public static final String ARG_SINGLE = "first_single";
    public static final String ARG_FIRST_SINGLE = "first_single";
    public static final String ARG_LAST_SINGLE = "last_single";
    public static final String ARG_MULTISCROLL = "multiscroll";

    private String TAG = VerticalScreenSlidePageFragment.class.getName();
    public final Fragment fragment;
    private int mPageNumber;
    private int mPageCount;
    private VerticalViewPager mPager;
    private VerticalScreenSlidePagerAdapter mPagerAdapter;
    private String magazine_path;
    private boolean mSingle;
    private boolean mFirstSingle;
    private boolean mLastSingle;
    private boolean mMultiscroll;
    private final List<VerticalScreenSlidePageFragment> fragments = new ArrayList<>();

    {
        fragment = this;
    }

    /**
     * Written both by getItem, which creates the latest page and may preload a neighbour, and by
     * setPrimaryItem, which records the page on screen. Between those calls it can point at a page
     * that is not visible.
     */
    private ScreenSlidePageFragment currentFragment;

    public static VerticalScreenSlidePageFragment create(int pageCount, String magazine_path, boolean isSingle, boolean firstSingle, boolean lastSingle, boolean multiscroll, int pageNumber) {
        VerticalScreenSlidePageFragment fragment = new VerticalScreenSlidePageFragment();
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

        mPageCount = getArguments().getInt(ARG_PAGE_COUNT);
        magazine_path = getArguments().getString(ARG_MAGAZINE_PATH);
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mSingle = getArguments().getBoolean(ARG_SINGLE);
        mFirstSingle = getArguments().getBoolean(ARG_FIRST_SINGLE);
        mLastSingle = getArguments().getBoolean(ARG_LAST_SINGLE);
        mMultiscroll = getArguments().getBoolean(ARG_MULTISCROLL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // the argument page is a section index; map it to the section's first page and page count
            int realIndex = mPageNumber;
            // Example: with section index 2, first-page array {0, 3, 7} and count array {3, 4, 2},
            // the pager starts at page 7 and has 2 positions.
            mPageNumber = ((ScreenSlideActivity) getActivity()).getPageFirstInSectionArray()[realIndex];
            mPageCount = ((ScreenSlideActivity) getActivity()).getPageCountInSectionArray()[realIndex];
            mPager = new VerticalViewPager(getActivity());

            // FragmentStatePagerAdapter attaches child fragments to the container by its view id,
            // so each section's pager needs a unique id to keep its pages apart from other
            // sections' pages.
            int id = View.generateViewId();
            mPager.setId(id);
            // The child fragment manager ties the page fragments' lifecycle to this section
            // fragment rather than to the activity.
            mPagerAdapter = new VerticalScreenSlidePagerAdapter(getChildFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            mPager.setOffscreenPageLimit(0);
            return mPager;
        }catch (Exception e){
            Log.e(getClass().getName(), ""+e, e);
        }
        return null;
    }

    public ScreenSlidePageFragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Null until onCreateView has run, and also null when onCreateView failed.
     */
    public VerticalViewPager getPager() { return mPager; }

    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public void onResumeFragment() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPauseFragment() {
    }


    private class VerticalScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public VerticalScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Vertical position 1 in a section that starts at page 7 creates page 7 + 1 = 8.
            int realPosition = mPageNumber + position;
            currentFragment = ScreenSlidePageFragment.create(mPageCount, magazine_path, mSingle, mFirstSingle, mLastSingle, mMultiscroll, realPosition);
            Log.d(VerticalScreenSlidePageFragment.class.getName(),"getItem: vertical , " + position);
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Log.d( VerticalScreenSlidePageFragment.class.getName(), "setPrimaryItem: " + position + "," +currentFragment+","+
                    (currentFragment != null ? "" + currentFragment.getPageNumber() : "") );
            super.setPrimaryItem(container, position, object);
            // -1 never matches a real page number, so the first primary page always triggers the
            // annotation flash.
            int prevPageNumber = (currentFragment != null) ? currentFragment.getPageNumber() : -1;
            currentFragment = (ScreenSlidePageFragment) object;
            // ViewPager calls setPrimaryItem again for the same page on each layout pass, so the
            // flashing state is only reset and restarted when the primary page changes.
            if ( prevPageNumber != currentFragment.getPageNumber() ) {
                try {
                    DispatcherViewGroup view = ((DispatcherViewGroup) currentFragment.getRootView());
                    view.setFlashing(false);
                    view.setDidFlashAnnotations(false);
                    view.setShouldFlashAnnotations(true);
                    view.recalculateAndFlashAnnotations();
                }
                catch( Exception e ) {
                    //may cause a problem on wrong cast or if view is null
                    Log.w(getClass().getName(), ""+e);
                }
            }
        }

        @Override
        public int getCount() {
            // The section's page count, set in onCreateView, which bounds the vertical positions.
            return mPageCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page fragment whenever
            // notifyDataSetChanged is called, rather than keeping the existing ones.
            return PagerAdapter.POSITION_NONE;
        }
    }
}
