/*
 * Downloads each spec's URL to a local file on the background thread. One DefaultHttpClient serves
 * every spec, and its connection manager is shut down when the loop ends or fails. Specs are
 * handled in array order, and the first failure of any kind ends the run as an error result, so
 * later specs are not fetched. Progress is published per chunk read, carrying the file index and
 * byte counts. When a spec's filename is null or ends in "/", the name comes from the
 * Content-Disposition header and the resolved path is written back into the spec.
 */
package eu.alnerio.android.os;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileReaderAsyncTask
        extends
        ReaderAsyncTask<FileReaderAsyncTask.FileSpec, Long, AsyncTaskResult<FileReaderAsyncTask.FileSpec[]>> {

    /**
     * url is fetched with GET. filename is either the target path or a directory prefix ending in
     * "/". tag is never read here and comes back unchanged in the result.
     */
    public static class FileSpec {
        public String url;
        public String filename;
        public Object tag;
    }

    // The specs of this run, for callers whose result is an error and so carries none.
    protected FileSpec[] params;

    protected AsyncTaskResult<FileSpec[]> doInBackground(FileSpec... params) {
        // Stored before any request, so it is already set when the very first spec fails.
        this.params = params;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {

            // Null entries are skipped and stay null in the returned array.
            for (int i = 0; i < params.length; i++) {
                if (params[i] != null) {
                    String url = params[i].url;
                    String filename = params[i].filename;
                    byte[] buf = new byte[8192];

                    Log.d("FileReaderAsyncTask", "url "+url+", file "+filename);

                    HttpGet httpGet = new HttpGet(url);
                    HttpResponse response;
                    try {
                        response = httpClient.execute(httpGet);
                        StatusLine status = response.getStatusLine();
                        // Only 200 counts as success. HttpException is not an IOException, so it
                        // passes the catches below and reaches the outer catch.
                        if (status.getStatusCode() != HttpStatus.SC_OK) {
                            throw new HttpException();
                        }
                    } catch(ClientProtocolException e) {
                        throw new HttpException();
                    } catch(IOException e) {
                        throw new ConnectException();
                    }

                    HttpEntity body = response.getEntity();
                    InputStream is = body.getContent();

                    // Example: filename "downloads/" with the header attachment; filename="a.pdf"
                    // becomes "downloads/a.pdf". With a null filename the result is just "a.pdf",
                    // resolved against the working directory.
                    if (filename == null || filename.endsWith("/")) {
                        Header contentDisp = response.getFirstHeader("Content-Disposition");
                        if (contentDisp == null) {
                            throw new IllegalArgumentException( "Filename not specified and cannot be found in HTTP headers" );
                        }
                        HeaderElement[] hes = contentDisp.getElements();
                        if (hes == null || hes.length == 0 || !"attachment".equals((hes[0].getName())) ) {
                            throw new IllegalArgumentException( "Cannot parse filename from HTTP header" );
                        }
                        NameValuePair nvp = hes[0].getParameterByName("filename");
                        if (filename == null) {
                            filename = "";
                        }
                        // The base directory is canonicalized and given a trailing separator, so
                        // the prefix check cannot match a sibling such as "downloads2". The joined
                        // name must then canonicalize to a path under that directory.
                        String baseDir = new File(filename.length() == 0 ? "." : filename).getCanonicalPath();
                        if (!baseDir.endsWith(File.separator)) {
                            baseDir += File.separator;
                        }
                        filename += nvp.getValue();
                        if (!new File(filename).getCanonicalPath().startsWith(baseDir)) {
                            throw new IllegalArgumentException( "Filename from HTTP header points outside the target directory" );
                        }
                        params[i].filename = filename;
                    }

                    // чтение заголовка Content-Length
                    long contentLength = -1;
                    // A value of -1 means the length is unknown and is passed through in progress.
                    // A non-numeric header throws NumberFormatException, which the outer catch
                    // turns into an error result.
                    Header contentLengthHeader = response.getFirstHeader("Content-Length");
                    if (contentLengthHeader != null) {
                        String contentLengthValue = contentLengthHeader.getValue();
                        if (contentLengthValue != null) {
                            contentLength = Long.parseLong(contentLengthValue);
                        }
                    }

                    File file = new File(filename);
                    // The name is made absolute first, because a bare relative name like "a.pdf"
                    // has no parent of its own.
                    File dir = file.getAbsoluteFile().getParentFile();
                    if (dir == null) {
                        throw new IOException("Directory is null");
                    }
                    if (dir.exists() && !dir.isDirectory()) {
                        throw new IOException("Parent exists but it's not a directory");
                    }
                    // isDirectory is checked after mkdirs instead of relying on its return value,
                    // so a directory that appears by other means still passes.
                    if (!dir.exists()) {
                        dir.mkdirs();
                        if (!dir.isDirectory()) {
                            throw new IOException("Make directory "+dir.getAbsolutePath()+" failed");
                        }
                    }
                    OutputStream os = new FileOutputStream(file);
                    try {
                        long done = 0;
                        int bytesRead = 0;
                        while ((bytesRead = is.read(buf)) > -1) {
                            done += bytesRead;
                            // Progress is {file number from 1, file count, bytes so far, content
                            // length}. For example, the second of three files after 16384 of 50000
                            // bytes gives {2, 3, 16384, 50000}.
                            publishProgress(new Long[] { (long)(i + 1), (long)params.length, done, contentLength });
                            os.write(buf, 0, bytesRead);
                        }
                        // Published once more after the loop, so a zero-byte body still sends its
                        // final count.
                        publishProgress(new Long[] { (long)(i + 1), (long)params.length, done, contentLength });
                        os.flush();
                    } finally {
                        os.close();
                    }
                    is.close();
                }
            }
        } catch (Exception e) {
            Log.w("Exception", "Message : " + e.getMessage());
            // Every failure above, including the argument and I/O errors, ends here as a result
            // built from the exception.
            return new AsyncTaskResult<FileSpec[]>(e);
        } finally {
            // Runs on both success and failure, releasing the connections of the shared client.
            httpClient.getConnectionManager().shutdown();
        }
        return new AsyncTaskResult<FileSpec[]>(params);
    }
}
