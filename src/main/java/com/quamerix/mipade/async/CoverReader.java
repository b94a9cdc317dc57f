/*
 * Finishes an asynchronous cover file read for the kiosk grid. On success it scales the first
 * returned file to the grid's cover width and shows it in the holder passed as the request tag; on
 * failure it shows the error drawable. Either way, the holder is touched only if its crc still
 * equals the file name, because a recycled holder may by then belong to another file. A static
 * thread pool is provided for running these reads in parallel. setActivity must be called before a
 * successful result arrives, since that path asks the activity for the cover width.
 */
package com.quamerix.mipade.async;

import android.view.View;

import com.quamerix.mipade.R;
import com.quamerix.mipade.activity.ActKiosk;
import com.quamerix.mipade.util.BitmapUtils;

import eu.alnerio.android.os.AsyncTaskResult;
import eu.alnerio.android.os.FileReaderAsyncTask;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CoverReader extends FileReaderAsyncTask {

    private ActKiosk activity = null;

    public void setActivity(ActKiosk activity) {
        this.activity = activity;
    }

    private static final ThreadFactory COVER_READER_THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named using one counter that starts at 1 and is shared by every thread
            // this pool creates.
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };


    /**
     * With 128 core threads, tasks beyond the 128 running ones wait in this queue of at most 256.
     * Once both are full, ThreadPoolExecutor's default policy rejects further submissions with
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> COVER_READER_POOL_WORK_QUEUE =
            new LinkedBlockingQueue<Runnable>(256);

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor COVER_READER_THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
        128, 128, 1, TimeUnit.SECONDS,
        COVER_READER_POOL_WORK_QUEUE, COVER_READER_THREAD_FACTORY);


    @Override
    protected void onPostExecute(AsyncTaskResult<FileSpec[]> result) {
        super.onPostExecute(result);

        if (result.isError()) {
            result.getError().printStackTrace();
            // On error the holder is taken from the first request parameter's tag. It is updated
            // only if it still carries this request's file name.
            ActKiosk.ViewHolder mytag = (ActKiosk.ViewHolder) params[0].tag;
            if (mytag != null && params[0].filename.equals(mytag.crc)) {
                mytag.pbar_loading.setVisibility(View.GONE);
                mytag.img_cover.setImageResource(R.drawable.ic_error);
                mytag.img_cover.setVisibility(View.VISIBLE);
            }

        } else {

            FileSpec spec = result.getResult()[0];

            if (spec.tag != null) {
                ActKiosk.ViewHolder mytag = (ActKiosk.ViewHolder) spec.tag;
                // only show the cover if the holder still belongs to this file
                if (spec.filename.equals(mytag.crc)) {

                        mytag.pbar_loading.setVisibility(View.GONE);
                        // fitToHorizontalDips receives the file name as the path to decode and
                        // scales the bitmap to the width given by activity.fitGridCover().
                        mytag.img_cover.setImageBitmap(BitmapUtils.fitToHorizontalDips(activity.fitGridCover(), spec.filename, activity.getResources()));
                        mytag.img_cover.setVisibility(View.VISIBLE);
                }
            }

        }
    }
}
