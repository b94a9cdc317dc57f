package eu.alnerio.android.os;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;

import java.net.ConnectException;
import java.util.concurrent.Executor;

/**
 * Base class for reader tasks.
 */
public abstract class ReaderAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Execute a reader task. Throws ConnectException if no Internet connection and
     * IllegalStateException if context is null.
     */
    public final AsyncTask<Params, Progress, Result> executeOnline(Context context, Params... params)
            throws ConnectException {
        // All checks happen before execute. A task that fails them has not started, so the same
        // instance can be tried again.
        if (context == null) {
            throw new IllegalStateException("Context not specified, cannot check Internet connection");
        }

        // check Internet connection available
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no active network. A connecting network
        // counts as online, so the request itself may still fail.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            throw new ConnectException("Not online");
        }

        // Uses AsyncTask's default executor. On newer platform versions that executor runs tasks
        // one at a time.
        return this.execute(params);
    }

    /**
     * Execute a reader task on specified executor. Throws ConnectException if no Internet
     * connection and IllegalStateException if context is null. On devices before HONEYCOMB
     * the task is executed on the default executor.
     */
    public final AsyncTask<Params, Progress, Result> executeOnlineOnExecutor(Context context, Executor exec, Params... params)
            throws ConnectException {
        if (context == null) {
            throw new IllegalStateException("Context not specified, cannot check Internet connection");
        }

        // check Internet connection available
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            throw new ConnectException("Not online");
        }

        // executeOnExecutor exists only from HONEYCOMB on. Before that, exec is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return this.executeOnExecutor(exec, params);
        } else {
            return this.execute(params);
        }
    }
}
