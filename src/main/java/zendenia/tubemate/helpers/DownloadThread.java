/*
 * Downloads one URL to a file path on its own thread and reports to a DownloadListener. start()
 * announces the job through onStarted, then run() fetches the file with HttpDownloader, using this
 * thread as the callbacks object. Progress events pair the last reported total with the downloaded
 * count. On success it can open the system installer chooser for the file; onError(null) marks a
 * normal finish, while a caught exception is passed as is.
 */
package zendenia.tubemate.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valrolin.download.DownloadCallbacks;
import com.valrolin.download.HttpDownloader;
import com.valrolin.util.FileUtils;

import zendenia.tubemate.v4.R;

import java.io.File;

public class DownloadThread extends Thread implements DownloadCallbacks {
    final private String url;
    final private String filePath;
    final private DownloadListener listener;

    /**
     * Zero until onTotalLength reports a size; onProgress passes it on.
     */
    long totalLength = 0;
    /**
     * Also what isActive reports, so clearing it both skips the installer and answers false to the
     * downloader.
     */
    public boolean openInstaller = true;
    private Context context;

    public DownloadThread(Context context, String url, String filePath, DownloadListener listener) {
        this.context = context;
        this.filePath = filePath;
        this.url = url;
        this.listener = listener;
    }

    public void run() {
        try {
            File file = FileUtils.createFile(filePath);
            if (file.exists()) file.delete();

            HttpDownloader d = HttpDownloader.createMobileClient();
            d.setListener(this);

            // Cookies known for this URL are attached when present.
            String cookies = HttpDownloader.getCookies(url);
            if (cookies != null) {
                d.setCookies(cookies);
            }

            d.downloadResumable(url, file);

            // A local copy, because the field is cleared once the run ends.
            Context context = this.context;
            if (openInstaller) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                // Wrapped in a chooser so the user picks which app installs the file.
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.install)));
            }
        } catch (Exception e) {
            listener.onError(e);
            context = null;
            return;
        } catch (Throwable t) {
            // Errors that are not exceptions still notify the listener with null before being
            // rethrown.
            listener.onError(null);
            throw t;
        }
        // null here means the download and the optional installer launch finished without error.
        listener.onError(null);
        context = null;
    }

    public synchronized void start() {
        // onStarted runs on the caller's thread, before the new thread starts.
        listener.onStarted(this, url, filePath);
        super.start();
    }

    @Override
    public void onTotalLength(long totalLength) {
        this.totalLength = totalLength;
    }

    @Override
    public boolean isActive() {
        return openInstaller;
    }

    @Override
    public int getStopCode() {
        return 0;
    }

    @Override
    public void onStatus(int statusCode, Bundle extras) {
    }

    @Override
    public void onProgress(long downloaded, long[][] segments) {
        // Passes the value last given to onTotalLength, together with the downloaded amount.
        listener.onProgress(totalLength, downloaded);
    }

    public interface DownloadListener {
        void onProgress(long totalLength, long downloaded);

        void onStarted(DownloadThread thread, String url, String filePath);

        void onError(Exception e);
    }
}
