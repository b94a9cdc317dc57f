/*
 * Extracts each spec's zip archive into its destination directory and deletes the archive
 * afterwards. The class extends AsyncTask directly, so it has no connectivity check. Entries are
 * read in ZipFile order, with progress published per entry. Entries whose canonical path falls
 * outside the destination are skipped. The first exception ends the run as an error result.
 */
package eu.alnerio.android.os;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * AsyncTask for extracting zip archive to the given path. Zip file is deleted after extraction.
 */
public class UnzipAsyncTask
        extends
        AsyncTask<UnzipAsyncTask.Spec, Integer, AsyncTaskResult<UnzipAsyncTask.Spec[]>> {

    /**
     * filename is the archive to read; path is the directory to extract into; tag comes back
     * unchanged.
     */
    public static class Spec {
        public String filename;
        public String path;
        public Object tag;
    }

    protected AsyncTaskResult<Spec[]> doInBackground(Spec... params) {
        try {
            for (int i = 0; i < params.length; i++) {
                if (params[i] != null) {
                    String dest = params[i].path;
                    File file = new File(params[i].filename);
                    // The destination is canonicalized and given a trailing separator, so
                    // "/sd/out" cannot accept "/sd/output/x" by prefix alone.
                    String destRoot = new File(dest + "/").getCanonicalPath();
                    if (!destRoot.endsWith(File.separator)) {
                        destRoot += File.separator;
                    }

                    ZipFile zipFile = new ZipFile(file);
                    try {
                        byte[] buffer = new byte[8192];

                        // The total number of entries, used as the denominator in progress.
                        int size = zipFile.size();
                        //делаем с индикацией
                        Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
                        int j = 0;
                        while (zipFileEntries.hasMoreElements()) {
                            ZipEntry entry = zipFileEntries.nextElement();
                            String entryName = entry.getName();
                            String destFN = dest + "/" + entryName;
                            // Progress is {archive number from 1, archive count, entries reported
                            // so far, total entries}. Once the task is cancelled, reports stop but
                            // extraction carries on. For example, the fourth entry of a 10-entry
                            // first archive gives {1, 1, 3, 10}.
                            if (!isCancelled()) {
                                publishProgress(new Integer[]{ i+1, params.length, j, size });
                                j++;
                            }
                            // skip entries that would be written outside the target directory
                            if (!new File(destFN).getCanonicalPath().startsWith(destRoot)) {
                                continue;
                            }
                            if (entry.isDirectory()) {
                                dirChecker(destFN);
                            } else {
                                // Creates the entry's parent. For dest "/sd/out" and entry
                                // "a/b.txt" that is "/sd/out/a"; destFN always contains "/", so
                                // the index is valid.
                                dirChecker(destFN.substring(0, destFN.lastIndexOf('/')));
                                InputStream is = zipFile.getInputStream(entry);
                                FileOutputStream fos = new FileOutputStream(destFN);
                                try {
                                    int length;
                                    while ((length = is.read(buffer)) != -1) {
                                        fos.write(buffer, 0, length);
                                    }
                                } finally {
                                    // Both streams are closed even when the copy fails; the
                                    // exception still ends the run.
                                    is.close();
                                    fos.close();
                                }
                            }
                        }

                        // The final report sets done equal to total, including any entries skipped
                        // or not reported.
                        publishProgress(
                                new Integer[]{ i+1, params.length, size, size }
                        );

                    } finally {
                        zipFile.close();
                    }
                    // Reached only after successful extraction and closing. Any failure leaves the
                    // archive on disk.
                    file.delete();
                }
            }
        } catch (Exception e) {
            return new AsyncTaskResult<Spec[]>(e);
        }
        return new AsyncTaskResult<Spec[]>(params);
    }

    /**
     * Create directory if it does not exist.
     */
    private void dirChecker(String dir) {
        // mkdirs also creates missing ancestors. If creation fails, the FileOutputStream opened
        // afterwards throws and the run ends with an error result.
        File d = new File(dir);
        if(!d.isDirectory()) {
            d.mkdirs();
        }
    }
}
