/*
 * Feeds the wall teaser pager. Each page inflates one teaser layout and loads that teaser's image
 * URL into its ImageView through the shared Universal Image Loader singleton, showing a spinner
 * while the image loads. A tap on the page goes to the host ActWall's launchAction with that
 * teaser. The page View itself serves as the page key, which is why isViewFromObject compares
 * identity and destroyItem casts the key back to a View.
 */
package com.quamerix.mipade.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActWall;
import com.quamerix.mipade.engine.Teaser;
import com.quamerix.mipade.fragment.TeaserFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * This is an Adapter for the wall teaser viewpager
 *
 */
public class ImageSlideAdapter extends PagerAdapter {

    FragmentActivity activity;
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    List<Teaser> teasers;
    private ImageLoadingListener imageListener;
    TeaserFragment teaserFragment;


    public ImageSlideAdapter( FragmentActivity activity, List<Teaser> teasers, TeaserFragment teaserFragment ) {
        this.activity=activity;
        this.teaserFragment = teaserFragment;

        this.teasers=teasers;

        // Failed loads show ic_error and empty or null URIs show ic_empty. Loaded bitmaps are kept
        // in the memory and disc caches, so paging back reuses them instead of downloading again.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_error)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .cacheInMemory()
                .cacheOnDisc()
                .build();

    }

    @Override
    public int getCount() {
        return teasers.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // This holds because instantiateItem returns the inflated page View itself as the key
        // object.
        return arg0 == arg1;
    }


    @Override
    public View instantiateItem(ViewGroup container, final int position) {

        LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.vp_wall_teaser, container, false);

        final ProgressBar spinner=(ProgressBar) view.findViewById(R.id.wall_teaser_spinner);
        final ImageView imageView=(ImageView)view.findViewById(R.id.wall_teaser_display);
        // position is captured when the page is built and the teaser is looked up again on each
        // tap. The activity given to the constructor must be an ActWall, or the cast throws.
        imageView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Teaser teaser = teasers.get(position);
                ( (ActWall) activity ).launchAction( teaser );
            }
        });


        // setup Image Object
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        imageLoader.displayImage(teasers.get(position).getImageUrl(), imageView, options, new SimpleImageLoadingListener() {

            // The list belongs to this one listener, so it only records URIs completed through
            // this call. The first successful completion fades the image in over 500 ms.
            final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // The loader itself shows the ic_error drawable set in options, so only the
                // spinner needs hiding here.
                spinner.setVisibility(View.GONE);
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    ImageView imageView = (ImageView) view;
                    boolean firstDisplay = !displayedImages.contains(imageUri);
                    if (firstDisplay) {
                        FadeInBitmapDisplayer.animate(imageView, 500);
                        displayedImages.add(imageUri);
                    }

                }
                spinner.setVisibility(View.GONE);
            }
        });

        // The page must be added to the container before it is returned, or it never appears in
        // the pager.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View) object);
    }

}
