/*
 * Shows a slideshow in a ViewPager, one slide's legend and picture per page, from a slide list
 * fetched from the web service as a property list. A picture already present in a per-slideshow
 * folder under the magazine path is read from there. Otherwise it is downloaded into that folder
 * in the background and attached to the page's ImageView when the download ends. The slides array,
 * filled once by the downloader, is the only data the adapter reads; until it arrives the pager
 * has no pages.
 */
package com.quamerix.mipade.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.quamerix.mipade.AppMipade;
import com.quamerix.mipade.R;
import com.quamerix.mipade.util.AlertUtils;
import com.quamerix.mipade.util.BitmapUtils;

import eu.alnerio.android.os.AsyncTaskResult;
import eu.alnerio.android.os.FileReaderAsyncTask;
import eu.alnerio.android.os.PListReaderAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;

public class ActSlideShow extends ActBase0 implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private ViewPager      pgr_slides;
    private SlideAdapter   adp_slides;
    private ProgressBar    pbar_working;

    /**
     * Both come from intent extras and name the request and the folder
     * magazine_path/slideshow/slideshow_id where pictures are stored.
     */
    private String         slideshow_id;
    /**
     * Slide dictionaries from the downloaded list; null until showSlides runs, which getCount
     * reports as zero pages.
     */
    private NSObject[]     slides;
    private String         magazine_path;

    /** Activity Lifecycle **/

    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);
        this.setContentView(R.layout.act_slide_show);

        this.pgr_slides      = (ViewPager) this.findViewById(R.id.pgr_slides);
        this.pbar_working    = (ProgressBar) this.findViewById(R.id.pbar_loading);
        this.adp_slides      = new SlideAdapter();

        this.pgr_slides.setAdapter(this.adp_slides);
        this.pgr_slides.setOnClickListener(this);
        this.pgr_slides.setOnPageChangeListener(this);

        Intent data = this.getIntent();
        if (data == null) {
            this.finish();
        }

        this.slideshow_id   = data.getStringExtra("slideshow_id");
        this.magazine_path  = data.getStringExtra("magazine_path");

        if (this.slideshow_id == null || this.magazine_path == null) {
            finish();
        }

        this.loadSlides();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /** Private Methods **/

    private void loadSlides() {

        PListReaderAsyncTask.PListSpec spec = new PListReaderAsyncTask.PListSpec();
        // One spec is passed, so the result holds exactly one entry.
        spec.url    = AppMipade.getWebServiceURL(this) + "&action=getSlideshow&id_slideshow=" + this.slideshow_id;

        new  SlideShowDownloader().execute(spec);
    }

    private void showSlides(NSObject o) {

        // The plist root must be an array; any other root throws a ClassCastException, which the
        // downloader catches and reports with the no-internet alert. notifyDataSetChanged then
        // makes the pager call getCount again and build pages.
        NSArray objs   = (NSArray) o;
        this.slides = objs.getArray();

        this.adp_slides.notifyDataSetChanged();
    }

    /**
     * Both paths are made canonical, which resolves "..", and the file must lie strictly below the
     * base. The trailing separator stops a base ending in slideshow/1 from matching
     * slideshow/12/a.jpg. For example, picture "../x.jpg" resolves to
     * magazine_path/slideshow/x.jpg and is rejected; an IOException also counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {

        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /** Helper Classes **/

    private class SlideAdapter extends PagerAdapter {

        private final String TAG = SlideAdapter.class.getSimpleName();

        @Override
        public int getCount() {

            return slides == null ? 0 : slides.length;
        }

        /**
         * instantiateItem returns the page view itself as its key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View v, Object obj) {

            return v == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup cntr, int position) {

            LayoutInflater         infl = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FrameLayout            p    = (FrameLayout) infl.inflate(R.layout.widget_slideshow_item, cntr, false);
            NSDictionary           slide;
            String                 picture;
            ImageView              cover;
            TextView               legend;

            slide = (NSDictionary) slides[position];
            cover  = (ImageView) p.findViewById(R.id.img_cover);
            cover.setBackgroundColor(Color.TRANSPARENT);
            legend = (TextView) p.findViewById(R.id.img_legend);
            legend.setBackgroundColor(Color.argb(
                    Integer.parseInt(getString(R.string.kLinkColorA)),
                    Integer.parseInt(getString(R.string.kLinkColorR)),
                    Integer.parseInt(getString(R.string.kLinkColorG)),
                    Integer.parseInt(getString(R.string.kLinkColorB))
                    ));

            legend.setBackgroundColor(Color.BLACK);
            legend.setTextColor(Color.WHITE);
            legend.setText(slide.getString("legend"));
            picture = slide.getString("picture");
            File    dir = new File(magazine_path + "/slideshow/" + slideshow_id);
            File    pic = new File(magazine_path + "/slideshow/" + slideshow_id + "/" + picture);

            // Three cases: a path outside the slideshow folder gets no image, an existing readable
            // file is decoded now through fitToVerticalDips with 768, and anything else is
            // downloaded.
            if (!isInsideFolder(dir, pic)) {

                cover.setImageDrawable(null);
            }
            else if (pic.exists() && pic.isFile() && pic.canRead()) {

                cover.setImageBitmap(BitmapUtils.fitToVerticalDips(768.0f, pic.getAbsolutePath(), getResources()));
            }
            else {

                // The target path is stored as the view's tag so SlideReader can check that the
                // view still expects this file; spec.tag carries the ImageView itself.
                cover.setTag(pic.getAbsolutePath());
                SlideReader reader = new SlideReader();
                FileReaderAsyncTask.FileSpec spec = new FileReaderAsyncTask.FileSpec();

                spec.url = getString(R.string.kServiceRoot) + "/picture/library/h768/" + picture;
                spec.filename = pic.getAbsolutePath();
                spec.tag      = cover;

                try {

                    // THREAD_POOL_EXECUTOR lets several page downloads run in parallel rather than
                    // one after another. A ConnectException at launch shows the no-internet alert,
                    // and the cover is not set.
                    reader.executeOnlineOnExecutor(ActSlideShow.this, AsyncTask.THREAD_POOL_EXECUTOR, spec);
                } catch (ConnectException e) {

                    new AlertUtils(ActSlideShow.this).alertNoInternet();
                }
            }
            // The page is added to the container before being returned, as PagerAdapter requires
            // when the view is its own key.
            cntr.addView(p);
            p.setOnClickListener(ActSlideShow.this);

            return p;
        }

        @Override
        public void destroyItem(ViewGroup cntr, int position, Object o) {

            cntr.removeView((View) o);
        }
    }

    private class SlideShowDownloader extends PListReaderAsyncTask {

        @Override
        protected void onPreExecute() {

            pbar_working.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<PListSpec[]> result) {

            pbar_working.setVisibility(View.GONE);
            // A failed or malformed list leaves the pager empty, with an alert.
            if (result.isError()) {

                // isDestroyed keeps the alert from being shown on an activity torn down while the
                // download ran.
                if (!isDestroyed()) new AlertUtils(ActSlideShow.this).alertNoInternet();
                return;
            }

            try {

                // Only the first spec's plist is used, matching the single spec passed in
                // loadSlides.
                showSlides(result.getResult()[0].plist);
            }
            catch (Exception e) {

                e.printStackTrace();
                if (!isDestroyed()) new AlertUtils(ActSlideShow.this).alertNoInternet();
            }
        }
    }

    private class SlideReader extends FileReaderAsyncTask {

        @Override
        protected void onPostExecute(AsyncTaskResult<FileSpec[]> result) {

            super.onPostExecute(result);

            // A failed download is only printed, so the cover keeps whatever it had.
            if (result.isError()) {

                result.getError().printStackTrace();
            }
            else {
                FileSpec spec = result.getResult()[0];

                if (spec.tag != null) {

                    ImageView cover = (ImageView) spec.tag;

                    // The bitmap is applied only if the view's tag still equals the downloaded
                    // path; a view whose tag has since changed is left alone.
                    if (spec.filename.equals(cover.getTag())) {

                        cover.setImageBitmap(BitmapUtils.fitToVerticalDips(768.0f, spec.filename, getResources()));
                        cover.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
