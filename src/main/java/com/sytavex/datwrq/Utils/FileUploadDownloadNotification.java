package com.sytavex.datwrq.Utils;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

/**
 * Downloads through the system DownloadManager, which shows the progress and completion
 * notification.
 */
public class FileUploadDownloadNotification {

    /**
     * Saves url as Pictures/dirPath/fileName and returns the id of the queued download. enqueue is
     * the caller's previous id, passed by value; the new id is only returned.
     */
    public static long DownloadData(long enqueue, DownloadManager downloadManager, String title, String url,
                                    String description, String fileName, String dirPath) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(description);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The request adds its own "/" after Pictures.
        String subPath = (dirPath.startsWith("/") ? dirPath.substring(1) : dirPath) + "/" + fileName;
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_PICTURES, subPath);
        return downloadManager.enqueue(request);
    }
}
