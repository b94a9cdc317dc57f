/*
 * Binds News items to wall list rows. getView inflates a fresh row, fills in date, title and
 * description, loads the item's image asynchronously through the Universal Image Loader singleton,
 * and sends a row tap to the host ActWall's launchAction. When loading starts, the image listener
 * also reshapes the row: an item with neither title nor description becomes a centred image-only
 * row, and any other item gets a 100dp thumbnail. Lookups and clicks use the same list that was
 * passed to the ArrayAdapter superclass.
 */
package com.quamerix.mipade.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActWall;
import com.quamerix.mipade.engine.News;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * This is an Adapter for the wall news items
 *
 */
public class NewsArrayAdapter extends ArrayAdapter<News> {

    private Context context;
    private List<News> news;
    DisplayImageOptions options;

    public NewsArrayAdapter( Context c, int r, List<News> news ) {
        super( c, r, news );
        this.context = c;
        this.news = news;

        options = newDisplayImageOptions();
    }

    private DisplayImageOptions newDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.ic_error)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .cacheInMemory()
                .cacheOnDisc()
                .build();
    }

    private View newInflatedView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.vp_wall_news, null);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final News item = news.get( position );
        // convertView is never reused and every call inflates a new row. A row therefore never
        // carries over hidden text views or a resized image from an earlier item.
        View view = newInflatedView();

        final ImageView newsImage = (ImageView) view.findViewById(R.id.wall_news_image);
        final TextView newsDate = (TextView) view.findViewById(R.id.wall_news_date);
        final TextView newsTitle = (TextView) view.findViewById(R.id.wall_news_title);
        final TextView newsDesc = (TextView) view.findViewById(R.id.wall_news_text);
        final ProgressBar spinner = (ProgressBar) view.findViewById(R.id.wall_news_spinner);

        // An empty image URL means the row has no image: the spinner is hidden at once and the
        // loader is never called. getImageUrl must not return null, or this line throws.
        final boolean hasImage = !news.get(position).getImageUrl().equals( "" );
        if ( !hasImage ) {
            spinner.setVisibility( View.GONE );
        }

        // setup Image Object
        if( newsImage != null && newsImage.getVisibility() != View.GONE &&  hasImage )
            ImageLoader.getInstance().displayImage(item.getImageUrl(), newsImage, options, new SimpleImageLoadingListener() {

                final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                    spinner.setVisibility( View.VISIBLE );

                    // For an image-only item, the image is centred, its height cap is lifted and
                    // all three text views are hidden. This runs when loading starts, so the
                    // layout changes before the bitmap arrives.
                    if (item.getName().equals( "") && item.getDescription().equals( "" )) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newsImage.getLayoutParams();
                        params.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
                        newsImage.setLayoutParams(params);
                        newsImage.setMaxHeight(Integer.MAX_VALUE);
                        newsImage.requestLayout();
                        newsDate.setVisibility(View.GONE);
                        newsTitle.setVisibility(View.GONE);
                        newsDesc.setVisibility(View.GONE);
                    } else {
                        // Die Miniaturansicht soll 100dp
                        int dp100 = (int) ( 100 * context.getResources().getDisplayMetrics().density );
                        // Converts 100dp to pixels using the screen density; for example, density
                        // 2.0 gives 200 px. Only the image width is fixed.
                        newsImage.getLayoutParams().width = dp100;
                        newsImage.requestLayout();
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility( View.GONE );
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        ImageView imageView = (ImageView) view;
                        // displayedImages belongs to this listener alone, so the 500 ms fade runs
                        // on the first completed load for this row.
                        boolean firstDisplay = !displayedImages.contains(imageUri);
                        if (firstDisplay) {
                            FadeInBitmapDisplayer.animate(imageView, 500);
                            displayedImages.add(imageUri);
                        }
                    }
                    spinner.setVisibility( View.GONE );
                }
            }); // ImageLoader

        try {
            SimpleDateFormat odf;
            // The stored date is parsed as year-month-day. With a category, it is shown as
            // day.month.year followed by " | " and the category; without one, it uses the
            // wallDateFormat string resource as its pattern.
            String input = item.getDate();
            String cat = item.getCategory();

            String output = context.getString( R.string.wallDateFormat );
            // getCategory must not return null, or this equals call throws outside the
            // ParseException catch.
            if ( !cat.equals( "" ) )
                output = "dd.MM.yyyy";

            SimpleDateFormat sdf = new SimpleDateFormat( output );
            odf = new SimpleDateFormat( "yyyy-MM-dd" );
            Date formated = odf.parse( input );

            String txt = sdf.format( formated );
            newsDate.setText( !cat.equals( "" ) ? String.format( "%s | %s", txt, cat ) : txt );

        } catch ( ParseException e ) {
            // A date that fails to parse is only logged. The date view keeps its layout text, and
            // the title, description and click handler are still set below.
            Log.d( this.getClass().getSimpleName(), "getView: %s", e );
        }

        newsTitle.setText( item.getName() );
        if (newsDesc != null && newsDesc.getVisibility() != View.GONE) {
            // Newlines become spaces, so the description reads as one run of text.
            newsDesc.setText(item.getDescription().replace("\n"," "));
        }

        view.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The item is fetched again at tap time by the captured position. The context must
                // be an ActWall, or the cast throws.
                News item = news.get( position );
                ( (ActWall) context ).launchAction( item );
            }
        } );


        return view;
    }


}
