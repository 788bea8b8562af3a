/*
 * Singleton that hands one APK download to the system DownloadManager. From there the system
 * carries out the download and shows its notification.
 */
package com.weldanor.app.update;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;

/**
 * 下载新版本安装包：DownloadManager 下载，完成后通知栏点开即可安装
 */
public class AppUpdate {

    private static final AppUpdate ourInstance = new AppUpdate();

    private AppUpdate() {
    }

    public static AppUpdate getInstance() {
        return ourInstance;
    }

    public void startUpdate(Context context, String title, String url, String content) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(content);
        // The APK MIME type lets the completed download be opened by the package installer.
        request.setMimeType("application/vnd.android.package-archive");
        // The notification is shown while downloading and stays after completion.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // enqueue returns the download id, which is not kept, so this class can neither follow nor
        // cancel the download.
        downloadManager.enqueue(request);
    }
}
