/*
 * Bound service that downloads a URL to a file on a background thread and reports progress,
 * completion or failure as DownloadResultEntity objects. The worker thread posts each result to a
 * Handler made in onCreate, which passes it on the main thread to the single registered
 * DownloadCallback. Clients bind, get the service through LocalBinder, set the callback and then
 * call downloadFile. Every download ends with a STATUS_FINISH result whose resultCode is 0 on
 * success and 1 on failure.
 */
package com.dordenor.teachrec.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.comm.MD5Utils;
import com.dordenor.teachrec.net.http.entity.res.DownloadResultEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载服务
 */

public class DownloadService extends Service {

    /**
     * Status put in each result: DOWNLOADING for progress updates, FINISH for the last result of a
     * download.
     */
    public static final int STATUS_DOWNLOADING = 0;

    public static final int STATUS_FINISH = 1;

    /**
     * Both timeouts are 30 seconds, given in milliseconds.
     */
    public static final int READ_TIMEOUT = 30 * 1000;

    public static final int CONNECT_TIMEOUT = 30 * 1000;

    private MyHandler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler is bound to the thread running onCreate, the main thread, so results are
        // delivered there rather than on the download thread.
        mHandler = new MyHandler(this);
    }

    /**
     * 下载文件(文件名为URL的MD5,存储在外部缓存目录)
     *
     * @param url   文件的URL
     */
    public void downloadFile(String url) {
        downloadFile(url, new File(getExternalCacheDir() + File.separator +
                MD5Utils.encode(url)).getPath());
    }

    /**
     * 下载文件(存储到指定路径)
     *
     * @param url       文件的URL
     * @param destPath  文件存储路径
     */
    public void downloadFile(final String url, final String destPath) {
        // Each call starts its own thread, so several downloads can run at once. Their results all
        // reach the same callback with no URL to tell them apart.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                FileOutputStream fos = null;
                try {
                    URL myURL = new URL(url);
                    conn = (HttpURLConnection) myURL.openConnection();
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setRequestMethod("GET");
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // getContentLength returns -1 when the server sends no length; that, like an
                    // empty body, takes the failure branch below.
                    long fileSize = conn.getContentLength();
                    if(fileSize <= 0) {
                        DownloadResultEntity resultEntity = new DownloadResultEntity();
                        resultEntity.setResultCode(1);
                        resultEntity.setMessage(getString(R.string.download_file_get_info_err));
                        resultEntity.setStatus(STATUS_FINISH);
                        resultEntity.setPercent(0);
                        Message msg = new Message();
                        msg.what = Constants.HandlerMsgType.MSG_DOWNLOAD_FILE;
                        msg.obj = resultEntity;
                        mHandler.sendMessage(msg);
                        return;
                    }
                    // FileOutputStream creates the file, or truncates it if it already exists.
                    File file = new File(destPath);
                    fos = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    long totalSize = 0;
                    int readSize = 0;
                    // read returns -1 at end of stream. Each chunk of up to 1024 bytes sends its
                    // own progress message, so a large file produces many messages.
                    while ((readSize = is.read(buffer)) > 0) {
                        totalSize += readSize;
                        fos.write(buffer, 0, readSize);
                        DownloadResultEntity resultEntity = new DownloadResultEntity();
                        resultEntity.setResultCode(0);
                        resultEntity.setStatus(STATUS_DOWNLOADING);
                        // Example: 512 of 2048 bytes read gives 512 * 100 / 2048 = 25. totalSize
                        // is a long, so the product does not overflow on large files.
                        resultEntity.setPercent((int) (totalSize * 100 / fileSize));
                        Message msg = new Message();
                        msg.what = Constants.HandlerMsgType.MSG_DOWNLOAD_FILE;
                        msg.obj = resultEntity;
                        mHandler.sendMessage(msg);
                    }
                    fos.flush();
                    fos.close();
                    is.close();

                    // 下载完成事件
                    DownloadResultEntity resultEntity = new DownloadResultEntity();
                    resultEntity.setResultCode(0);
                    resultEntity.setStatus(STATUS_FINISH);
                    resultEntity.setPercent(100);
                    // Only the success result carries the file path, so the callback can open the
                    // file.
                    resultEntity.setFilePath(file.getPath());
                    Message msg = new Message();
                    msg.what = Constants.HandlerMsgType.MSG_DOWNLOAD_FILE;
                    msg.obj = resultEntity;
                    mHandler.sendMessage(msg);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    DownloadResultEntity resultEntity = new DownloadResultEntity();
                    resultEntity.setResultCode(1);
                    resultEntity.setMessage(getString(R.string.download_file_fail));
                    resultEntity.setStatus(STATUS_FINISH);
                    Message msg = new Message();
                    msg.what = Constants.HandlerMsgType.MSG_DOWNLOAD_FILE;
                    msg.obj = resultEntity;
                    mHandler.sendMessage(msg);
                } finally {
                    // Every way out, the early return and a failed read or write included, releases
                    // the file and the connection.
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (conn != null)
                        conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Only one listener is kept: setting a new one replaces the old, and null stops delivery.
     */
    private DownloadCallback mHandlerMsgListener;

    public void setHandlerMessageListener(DownloadCallback listener) {
        mHandlerMsgListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder hands back this same service instance.
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service if its process is killed after it
        // was started.
        return START_STICKY;
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private void onHandleMessage(Message msg) {
        // Only download messages are passed on, and every message in this class is one.
        if (msg.what == Constants.HandlerMsgType.MSG_DOWNLOAD_FILE &&
                mHandlerMsgListener != null) {
            mHandlerMsgListener.onDownload((DownloadResultEntity) msg.obj);
        }
    }

    /**
     * Holds the service weakly so pending messages do not keep it alive after it is destroyed.
     * Messages that arrive after that are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<DownloadService> mService;

        MyHandler(DownloadService service) {
            mService = new WeakReference<DownloadService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            DownloadService service = mService.get();
            if (service != null) {
                service.onHandleMessage(msg);
            }
        }
    }

    /**
     * Called on the main thread for every progress, finish and failure result.
     */
    public static interface DownloadCallback {
        void onDownload(DownloadResultEntity res);
    }

}
