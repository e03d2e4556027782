/*
 * Uploads a file to an HTTP server as a multipart POST on a worker thread and reports progress and
 * the final result back to a listener on the main thread. A client binds through LocalBinder, sets
 * an UploadCallback with setHandlerMessageListener, then calls uploadFile, which captures that
 * listener so every message of the upload carries it. The worker sizes the body in advance with
 * computeTotalLength, streams the file part and then each non-null parameter, and parses the JSON
 * reply. Each report travels as a Message through MyHandler to onHandleMessage: progress steps
 * carry STATUS_UPLOADING, and the last one carries STATUS_FINISH with the server's reply or
 * resultCode 1.
 */
package com.dordenor.teachrec.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.http.entity.req.ReqUploadEntity;
import com.dordenor.teachrec.net.http.entity.res.ResUploadResultEntity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class UploadService extends Service {

    public static final String TWO_HYPHENS = "--";
    public static final String BOUNDARY = "----WebKitFormBoundarytDZvZci7lhgoXhWg";
    public static final String END = "\r\n";
    /**
     * START_TAG opens the first part, SPACING_TAG ends the previous part's content with CRLF and
     * opens the next one, and END_TAG is the closing delimiter with its trailing "--".
     * computeTotalLength counts these same constants, so any change here changes both the written
     * body and its declared length.
     */
    public static final String START_TAG = TWO_HYPHENS + BOUNDARY + END;
    public static final String SPACING_TAG = END + TWO_HYPHENS + BOUNDARY + END;
    public static final String END_TAG = END + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + END;
    /**
     * Both timeouts are in milliseconds, 30 seconds each.
     */
    public static final int CONNECT_TIMEOUT = 30000;
    public static final int READ_TIMEOUT = 30000;

    /**
     * Values given to setStatus on the result entity: STATUS_UPLOADING marks a progress step, and
     * STATUS_FINISH marks the last message of an upload, whether it succeeded or failed.
     */
    public static final int STATUS_UPLOADING = 0;
    public static final int STATUS_FINISH = 1;

    /**
     * Created in onCreate on the main thread, so its messages and the listener callbacks run
     * there.
     */
    private MyHandler mHandler;
    /**
     * One mapper is shared by every upload thread and used only for readValue.
     */
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Read once at the start of each uploadFile call; setting it again later does not redirect
     * uploads already running.
     */
    private UploadCallback mHandlerMsgListener;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new MyHandler(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder, but each one returns this same service instance.
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("LocalService", "Received start id " + startId + ": " + intent);
        // START_STICKY asks the system to recreate the service after it is killed; nothing here
        // resumes an interrupted upload.
        return START_STICKY;
    }

    /**
     * If the file does not exist, nothing is sent and no callback fires at all. Each call starts
     * its own thread and reports to the listener set when it was made, so uploads running side by
     * side each reach their own.
     */
    public void uploadFile(final ReqUploadEntity entity, final boolean delSrcFile) {
        Log.d("UploadService", "Parameters:" + entity.getParams());
        final UploadCallback callback = mHandlerMsgListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(entity.getFilePath());
                if (file.exists()) {
                    HttpURLConnection conn = null;
                    FileInputStream fileInputStream = null;
                    try {
                        conn = (HttpURLConnection) new URL(entity.getUrl()).openConnection();
                        conn.setReadTimeout(READ_TIMEOUT);
                        conn.setConnectTimeout(CONNECT_TIMEOUT);
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setUseCaches(false);
                        // 设置每条数据的大小
                        conn.setFixedLengthStreamingMode(computeTotalLength(entity));
                        conn.setRequestMethod("POST");
                        // 设置http头信息
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("Cache-Control", "max-age=0");
                        conn.setRequestProperty("Accept",
                                "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                        conn.setRequestProperty("Accept-Encoding", "gzip,deflate,sdch");
                        conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.6,en;q=0.4");
                        conn.setRequestProperty("Referer", entity.getUrl());
                        conn.setRequestProperty("Content-Type",
                                "multipart/form-data; boundary=" + BOUNDARY);

                        // header
                        for (Map.Entry<String, String> stringEntry : entity.getHeader().entrySet()) {
                            if (stringEntry.getValue() != null) {
                                conn.setRequestProperty(stringEntry.getKey(), stringEntry.getValue());
                            }
                        }

                        // 获取流
                        DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                        // files
                        dos.writeBytes(START_TAG);
                        // writeBytes writes only the low eight bits of each char, which is one
                        // byte per char, the same count computeTotalLength takes with
                        // String.length.
                        dos.writeBytes("Content-Disposition: form-data; name=\"files\"; filename=\"" + entity.getFileName() + "\"" + END);
                        dos.writeBytes("Content-Type: application/octet-stream" + END + END);

                        //读取文件内容并流入请求输出流
                        fileInputStream = new FileInputStream(file.getPath());
                        byte[] buffer = new byte[1024];
                        int readLength;
                        long fileSize = file.length();
                        long totalSize = 0;
                        int percentProcess = 0;
                        while ((readLength = fileInputStream.read(buffer)) != -1) {
                            totalSize += readLength;
                            // Percent of the file read so far. With a 2048-byte file and full
                            // 1024-byte reads, temp is 50 and then 100, so two progress messages
                            // are posted; 0 is never posted because percentProcess starts at 0. An
                            // empty file makes fileSize zero, so this division throws and the
                            // catch reports an upload error.
                            int temp = (int) ((totalSize * 100) / fileSize);
                            if(temp != percentProcess) {
                                percentProcess = temp;
                                ResUploadResultEntity msg = new ResUploadResultEntity();
                                msg.setResultCode(0);
                                msg.setStatus(STATUS_UPLOADING);
                                msg.setPercent(percentProcess);
                                Message message = new Message();
                                message.what = Constants.HandlerMsgType.MSG_UPLOAD_FILE;
                                message.obj = Pair.create(callback, msg);
                                mHandler.sendMessage(message);
                            }
                            // The chunk is written after its progress message is queued, so a
                            // reported percent can run slightly ahead of the bytes actually sent.
                            dos.write(buffer, 0, readLength);
                        }

                        // params
                        for (Map.Entry<String, String> stringEntry : entity.getParams().entrySet()) {
                            if (stringEntry.getValue() != null) {
                                dos.writeBytes(SPACING_TAG);
                                dos.writeBytes("Content-Disposition: form-data; name=\"" + stringEntry.getKey() + "\"" + END + END);
                                // Values are written as UTF-8 bytes, unlike keys and tags, and are
                                // counted as UTF-8 bytes when the length is computed.
                                dos.write(stringEntry.getValue().getBytes("utf-8"));
                            }
                        }

                        // END_TAG
                        dos.writeBytes(END_TAG);
                        fileInputStream.close();
                        dos.flush();
                        // Closing the stream completes the request body; the response can only be
                        // read after this.
                        dos.close();

                        // HttpURLConnection throws an IOException here for an error status, which
                        // sends the flow to the catch block.
                        InputStream inputStream = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder resStr = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            resStr.append(line).append("\n");
                        }
                        inputStream.close();

                        Log.d("UploadService","Response:"+resStr.toString());
                        // The reply must be JSON that maps onto ResUploadResultEntity; if parsing
                        // fails, the catch reports an error even though the file may already be
                        // stored on the server.
                        ResUploadResultEntity resUploadResultEntity = mapper.readValue(resStr.toString(),
                                ResUploadResultEntity.class);
                        resUploadResultEntity.setStatus(STATUS_FINISH);
                        // The source file is removed only once the server has taken it, so a
                        // failed upload can be tried again.
                        if(delSrcFile && resUploadResultEntity.getResultCode() == 0) file.delete();
                        // The final message keeps the last reported percent, which is 100 when the
                        // whole file was read.
                        resUploadResultEntity.setPercent(percentProcess);
                        Message message = new Message();
                        message.what = Constants.HandlerMsgType.MSG_UPLOAD_FILE;
                        message.obj = Pair.create(callback, resUploadResultEntity);
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                        // Any failure, including a refused connection, an HTTP error or an
                        // unreadable reply, becomes resultCode 1 with STATUS_FINISH and the
                        // localized upload_error text.
                        ResUploadResultEntity msg = new ResUploadResultEntity();
                        msg.setResultCode(1);
                        msg.setStatus(STATUS_FINISH);
                        msg.setMessage(getString(R.string.upload_error));
                        Message message = new Message();
                        message.what = Constants.HandlerMsgType.MSG_UPLOAD_FILE;
                        message.obj = Pair.create(callback, msg);
                        mHandler.sendMessage(message);
                        e.printStackTrace();
                    } finally {
                        // A failed write or read skips the closes above; the file and the
                        // connection are released here either way.
                        try {
                            if (fileInputStream != null)
                                fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (conn != null)
                            conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Adds the file length to the lengths of every tag and header line that uploadFile writes,
     * plus the UTF-8 byte length of each non-null parameter value. String.length is used for the
     * ASCII pieces because writeBytes emits one byte per char.
     */
    public int computeTotalLength(ReqUploadEntity entity) {
        int totalLength = 0;
        File file = new File(entity.getFilePath());

        totalLength += (int) file.length();

        totalLength += START_TAG.length();
        totalLength += ("Content-Disposition: form-data; name=\"files\"; filename=\"" + entity.getFileName() + "\"" + END).length();
        // Matches the Content-Type line in uploadFile, which is followed by a blank line and so by
        // two END sequences.
        totalLength += "Content-Type: application/octet-stream".length() + END.length() + END.length();

        for (Map.Entry<String, String> stringEntry : entity.getParams().entrySet()) {
            if (stringEntry.getValue() != null) {
                totalLength += SPACING_TAG.length();
                totalLength += ("Content-Disposition: form-data; name=\"" + stringEntry.getKey() + "\"" + END + END).length();

                try {
                    totalLength += stringEntry.getValue().getBytes("utf-8").length;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        totalLength += END_TAG.length();
        return totalLength;
    }

    /**
     * Holds the service only weakly, so queued messages do not keep a destroyed service alive; if
     * it has been collected, handleMessage does nothing.
     */
    static class MyHandler extends Handler {
        WeakReference<UploadService> mService;

        MyHandler(UploadService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            UploadService service = mService.get();
            if (service != null) {
                service.onHandleMessage(msg);
            }
        }
    }

    /**
     * Each progress message and the final one of an upload arrive here in the order they were
     * sent, because one handler carries them all.
     */
    private void onHandleMessage(Message msg) {
        switch (msg.what) {
            case Constants.HandlerMsgType.MSG_UPLOAD_FILE:
                // Goes to the upload's own listener; without one the message is dropped, not kept
                // for later.
                Pair<UploadCallback, ResUploadResultEntity> upload = (Pair<UploadCallback, ResUploadResultEntity>) msg.obj;
                if (upload.first != null)
                    upload.first.onUpload(upload.second);
                break;

            default:
                break;
        }
    }

    /**
     * Gives clients in the same process direct access to the service instance, so they can call
     * setHandlerMessageListener and uploadFile on it.
     */
    public class LocalBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    /**
     * Must be called before uploadFile for that upload to report anywhere; passing null stops
     * later uploads from reporting.
     */
    public void setHandlerMessageListener(UploadCallback cb) {
        mHandlerMsgListener = cb;
    }

    /**
     * Invoked on the main thread for each progress step and once more with the final result.
     */
    public interface UploadCallback {
        void onUpload(ResUploadResultEntity entity);
    }
}
