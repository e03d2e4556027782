/*
 * Runs a background Android service that keeps one TCP link to a classroom host. It sends the
 * host's commands as tagged messages with JSON text and sends files in chunks, and it hands every
 * incoming message to the registered SocketListener screens after handling it itself. A connect
 * leads to a login, and a successful login reply leads to a start-class request; the start-class
 * reply sets the class tag and the cache folders. Host record replies start and stop a microphone
 * recording, which is kept as a Video row in the database. The service also reports connection and
 * recording state to paired wearable nodes whenever its GoogleApiClient is connected.
 */
package com.dordenor.teachrec.ui.classroom;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.data.DatabaseOper;
import com.dordenor.teachrec.data.Video;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.socket.TcpClient;
import com.dordenor.teachrec.net.socket.entity.req.ReqAnnotationEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqBarcodeEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqFileEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqLoginEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqSendMetaKeyEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqStartClassEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqWhiteboardOperateEntity;
import com.dordenor.teachrec.net.socket.entity.res.ResLoginEntity;
import com.dordenor.teachrec.net.socket.entity.res.ResStartClassEntity;
import com.dordenor.teachrec.net.socket.msg.Message;
import com.dordenor.teachrec.ui.MainApplication;
import com.dordenor.teachrec.ui.WearListenerService;
import com.dordenor.teachrec.ui.video.VideoManagerActivity;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.future.WriteFuture;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the TCP client's listener and as the GoogleApiClient callback target. Bound screens
 * reach it through LocalBinder, and broadcasts reach it through MessageReceiver.
 */
public class SocketService extends Service implements TcpClient.MessageReceivedListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Taken from the start-class reply and sent back in doStartClass; set to null by a successful
     * end-class reply. On the first connect it is still null, and after a reconnect without an
     * end-class reply it still holds the previous tag.
     */
    private String mClassTag;
    /**
     * Set when the start-class reply arrives; it stays 0 until then, which makes getDuration
     * return 0.
     */
    private long mClassStartTime;
    /**
     * Points to the external cache directory plus the class tag; it is set together with
     * mAnnotationDir from the start-class reply and removed by clearClassDir.
     */
    private File mClassDir;
    private File mAnnotationDir;

    /**
     * Fetched from the application singleton when the service instance is constructed, before
     * onCreate runs.
     */
    private DatabaseOper dataOper = MainApplication.getInstance().getDataOper();

    /**
     * Shared by the "host connected" notification and the video-saving progress, so each one
     * replaces the other; doCleanup cancels this id.
     */
    public static final int NOTIFY_CONNECT = 998;
    /**
     * Kept separate so the "video saved" notice stays up after doCleanup cancels NOTIFY_CONNECT.
     */
    private static final int NOTIFY_VIDEO_SAVED = 999;

    /**
     * Each of these actions is handled by MessageReceiver, which is registered in onCreate.
     */
    public static final String ACTION_PPT_NEXT = "com.dordenor.teachrec.ACTION_PPT_NEXT";
    public static final String ACTION_PPT_PREV = "com.dordenor.teachrec.ACTION_PPT_PREV";
    public static final String ACTION_CONNECT_HOST = "com.dordenor.teachrec.ACTION_CONNECT_HOST";
    public static final String ACTION_WEAR_DISCONNECT = "com.dordenor.teachrec.ACTION_WEAR_DISCONNECT";
    public static final String ACTION_TOGGLE_RECORD = "com.dordenor.teachrec.ACTION_TOGGLE_RECORD";
    // A signature permission: other apps can't send the actions above.
    private static final String PERMISSION_CLASS_CONTROL = "com.dordenor.teachrec.permission.CLASS_CONTROL";

    /**
     * Built in onCreate with this service as its listener; the null checks below cover calls made
     * before onCreate.
     */
    private TcpClient mTcpClient;
    private SharedPreferences mPref;
    // Screens add and remove themselves on the main thread while the socket thread hands messages on.
    private List<SocketListener> listeners = new CopyOnWriteArrayList<SocketListener>();
    /**
     * Acquired in onCreate and released in onDestroy, so Wi-Fi stays up for the whole life of the
     * service.
     */
    private WifiManager.WifiLock mLock;
    /**
     * One mapper serializes every request and parses every reply.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private NotificationManagerCompat mNotificationManager;
    /**
     * One builder is reused for every notification, so fields set earlier carry over. For example,
     * the content intent set on connect stays on the later video-progress notification.
     */
    private NotificationCompat.Builder mBuilder;

    private MessageReceiver mBroadcastReceiver;

    //录音
    private MediaRecorder mRecorder;
    /**
     * Set to true by startRecord and to false by stopRecord. toggleRecord and the wear updates
     * read it.
     */
    private boolean mIsRecording;
    /**
     * Together with mVideoId and mRecordFile, this lets stopRecord fill in the duration and split
     * position of the row that startRecord inserted.
     */
    private long mRecordStartTime;
    private long mVideoId;
    private File mRecordFile;

    /**
     * Dispatches the broadcast actions listed in onCreate. It runs on the main thread, so every
     * branch only queues work: either a message to the host or a background connect.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // getAction is not null here because the filter admits only the five listed actions.
            if (intent.getAction().equals(ACTION_PPT_NEXT)) {
                doPPTNextPage();
            } else if (intent.getAction().equals(ACTION_PPT_PREV)) {
                doPPTPrevPage();
            } else if (intent.getAction().equals(ACTION_WEAR_DISCONNECT)) {

                // Leaving the wearable ends the class only when that preference is on; the default
                // is off.
                if (mPref.getBoolean(Constants.SharedPreference.PREF_DISCONNECT_AFTER_WEAR_EXIT, false)) {
                    doEndClass();
                }

            } else if (intent.getAction().equals(ACTION_TOGGLE_RECORD)) {
                toggleRecord();
            } else if(intent.getAction().equals(ACTION_CONNECT_HOST)) {
                String ip = intent.getStringExtra("ip");
                String name = intent.getStringExtra("name");
                // An intent without an "ip" extra is ignored, with no connect and no notification.
                if(ip != null) {
                    // This only starts a background connect. The notification below is posted
                    // before the connection is known to have succeeded, and the real result
                    // arrives in onSocketConnected.
                    doConnect(ip);

                    Intent resultIntent = new Intent(SocketService.this, ControllerActivity.class);
                    resultIntent.putExtra("hostName", name);

                    // The parent stack makes Back from ControllerActivity return to its declared
                    // parent. FLAG_UPDATE_CURRENT with request code 0 makes an existing
                    // PendingIntent take the new hostName extra.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(SocketService.this);
                    stackBuilder.addParentStack(ControllerActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    mBuilder.setContentTitle(getString(R.string.app_name))
                            .setContentText(getString(R.string.host_has_connected, name))
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentIntent(resultPendingIntent)
                            .setOngoing(true);
                    // This notification is ongoing, so it stays until doCleanup cancels
                    // NOTIFY_CONNECT when the session closes or fails.
                    mNotificationManager.notify(NOTIFY_CONNECT, mBuilder.build());

                    // The stored set is copied rather than edited in place. Changing the set
                    // instance that SharedPreferences returned may not be saved as a change.
                    Set<String> hostSet = new HashSet<String>(mPref.getStringSet(Constants.SharedPreference.PREF_RECENT_HOST, new HashSet<String>()));
                    hostSet.add(ip);
                    // The IP joins the recent-host set, where a duplicate adds nothing, and the
                    // host name is stored under the IP itself as key, so reconnecting to the same
                    // IP overwrites the name.
                    mPref.edit().putStringSet(Constants.SharedPreference.PREF_RECENT_HOST, hostSet).putString(ip, name).apply();
                    // Tells the wearable nodes about the connection; this does nothing unless the
                    // wear client is already connected.
                    sendRemoteMessage(WearListenerService.PATH_CONNECT_HOST, "");
                }
            }
        }
    }

    /**
     * Android builds services through a public no-argument constructor.
     */
    public SocketService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Wi-Fi lock, TCP client and preferences come first because the receiver registered below
        // can call into all of them as soon as it is registered.
        Log.e(TAG, "onCreate");

        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mLock = manager.createWifiLock("MyWifiLock");
        mLock.acquire();

        mTcpClient = new TcpClient(this);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_PPT_NEXT);
        intentFilter.addAction(ACTION_PPT_PREV);
        intentFilter.addAction(ACTION_CONNECT_HOST);
        intentFilter.addAction(ACTION_WEAR_DISCONNECT);
        intentFilter.addAction(ACTION_TOGGLE_RECORD);

        mBroadcastReceiver = new MessageReceiver();
        // Passing the permission means only senders that hold it can deliver these actions.
        registerReceiver(mBroadcastReceiver, intentFilter, PERMISSION_CLASS_CONTROL, null);

        mNotificationManager = NotificationManagerCompat.from(SocketService.this);
        mBuilder = new NotificationCompat.Builder(this);
    }

    /**
     * A null listener is ignored. Adding the same listener twice makes it receive every event
     * twice.
     */
    public void addMsgReceivedListener(SocketListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Removes one registration; a listener that was never added is a no-op.
     */
    public void removeMsgReceivedListener(SocketListener listener) {
        listeners.remove(listener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, but all of them return this same service instance.
        return new LocalBinder();
    }

    private static final String TAG = "SocketService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand " + startId + ": " + intent);

        // START_STICKY restarts can deliver a null intent, which this check skips.
        if (intent != null && intent.getBooleanExtra("isWearConnect", false)) {

            // The wear client is built lazily, once, on the first wear-connect start. Until then
            // every wear send in this class does nothing.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(Wearable.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();

                Log.v(TAG, "isWearConnect true");
            }

            // If the client is already connected, the reply goes out now; otherwise onConnected
            // sends it once connect() finishes.
            if (mGoogleApiClient.isConnected()) {
                responseWearConnect();
            } else {
                mGoogleApiClient.connect();
            }
        }

        return START_STICKY;
    }


    /**
     * Called by the system to notify a Service that it is no longer used and is
     * being removed.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");

        super.onDestroy();

        // doCleanup runs before the wear client is disconnected so its disconnect notice can still
        // be sent. The socket closes on a background thread, so onDestroy does not wait for it.
        mLock.release();
        doCleanup();
        doCloseSocket();

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            Log.v(TAG, "GoogleApiClient disconnected");
        }

        unregisterReceiver(mBroadcastReceiver);
    }

    public boolean isActive() {
        // False before onCreate or while the TCP session is not active; sendMsg drops messages in
        // that state.
        return mTcpClient != null && mTcpClient.isActive();
    }

    /**
     * 关闭连接
     */
    private void doCloseSocket() {

        // Closing runs on a new thread because callers are often on the main thread and socket
        // work there can block.
        if (mTcpClient != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mTcpClient.closeSocket();
                }
            }).start();
        }

    }

    /**
     * 关闭当前会话
     */
    public void doCloseSession() {

        // Also called from the end-class reply on the socket thread. A new thread keeps the close
        // from running inside the client's own message callback.
        if (mTcpClient != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mTcpClient.closeSession();
                }
            }).start();
        }

    }

    /**
     * 连接服务器
     */
    public void doConnect(final String ip) {

        // Returns at once. The result comes back through onSocketConnected, or through
        // onSocketException on failure.
        if (mTcpClient != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mTcpClient.connect(ip);
                }
            }).start();
        }
    }

    /**
     * 重新连接服务器
     */
    public void doReConnect() {

        // Same threading as doConnect; the outcome comes back through the same listener callbacks.
        if (mTcpClient != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mTcpClient.reConnect();
                }
            }).start();
        }
    }

    public String getConnectedIp() {

        if (mTcpClient != null) {
            // Null when the client has not been created yet.
            return mTcpClient.getConnectedIp();
        }

        return null;
    }

    /**
     * 数据发送
     *
     * @param reqMsg
     */
    public WriteFuture sendMsg(Message reqMsg) {
        // When the session is not active, the message is dropped and null is returned. Callers
        // that ignore the return value lose the message without notice.
        if (mTcpClient != null && mTcpClient.isActive()) {
            return mTcpClient.sendMsg(reqMsg);
        }

        return null;
    }

    /**
     * 登陆
     */
    private void doLogin() {

        try {
            ReqLoginEntity loginEntity = new ReqLoginEntity();
            // The device id is created once, saved, and reused on every later login, so the host
            // sees the same user id across reconnects.
            String deviceId = mPref.getString(Constants.SharedPreference.PREF_DEVICE_ID, null);

            if (deviceId == null) {
                deviceId = Utils.getUUID();
                mPref.edit().putString(Constants.SharedPreference.PREF_DEVICE_ID, deviceId).apply();
            }

            loginEntity.setUserId(deviceId);
            // Without a saved nickname, the device model name is used.
            loginEntity.setUserName(mPref.getString(Constants.SharedPreference.PREF_NICKNAME, Build.MODEL));
            loginEntity.setVersionCode(Constants.REQUIRE_SERVER_VERSION);

            Message reqMsg = new Message(Constants.SocketMsgTag.TAG_LOGIN);
            // If serialization fails, no login is sent and no start-class request follows.
            String json = mapper.writeValueAsString(loginEntity);
            reqMsg.setTxtData(json);

            sendMsg(reqMsg);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 开始上课
     */
    private void doStartClass() {

        try {

            ReqStartClassEntity entity = new ReqStartClassEntity();
            // Sends the current tag: null on a first connect, or the previous tag after a
            // reconnect that came before any successful end-class reply.
            entity.setClassTag(mClassTag);

            Message reqMsg = new Message(Constants.SocketMsgTag.TAG_START_CLASS);
            String json = mapper.writeValueAsString(entity);
            reqMsg.setTxtData(json);

            sendMsg(reqMsg);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 结束上课
     **/
    public void doEndClass() {

        // The local recording is stopped and its Video row updated before the host is told. The
        // host's end-class reply is handled under TAG_END_CLASS.
        stopRecord();

        Message reqMsg = new Message(Constants.SocketMsgTag.TAG_END_CLASS);

        sendMsg(reqMsg);
    }

    /**
     * 发送元键
     *
     * @param entity
     */
    public void doSendMetaKey(ReqSendMetaKeyEntity entity) {
        try {
            // The caller's entity is serialized as it is and sent.
            Message reqMsg = new Message(Constants.SocketMsgTag.TAG_SEND_META_KEY);
            String json = mapper.writeValueAsString(entity);
            reqMsg.setTxtData(json);

            sendMsg(reqMsg);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开启白板
     **/
    public void doOpenWhiteboard() {

        // Carries no text payload, only the tag.
        Message reqMsg = new Message(Constants.SocketMsgTag.TAG_OPEN_WHITEBOARD);

        sendMsg(reqMsg);
    }

    /**
     * 关闭白板
     **/
    public void doCloseWhiteboard() {

        Message reqMsg = new Message(Constants.SocketMsgTag.TAG_CLOSE_WHITEBOARD);

        sendMsg(reqMsg);
    }

    /**
     * 书写
     *
     * @param msgTag 消息标识
     * @param entity 坐标实体类
     */
    public void doDrawing(byte msgTag, PointEntity entity) {

        try {

            // The caller picks the tag, so one method serves every drawing message type with the
            // same point payload.
            Message reqMsg = new Message(msgTag);
            String json = mapper.writeValueAsString(entity);
            reqMsg.setTxtData(json);

            sendMsg(reqMsg);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 白板清空
     *
     * @param type
     */
    public void doWhiteboardClear(int type) {

        try {
            // The type value is passed through unchanged to the host.
            ReqWhiteboardOperateEntity entity = new ReqWhiteboardOperateEntity();
            entity.setType(type);

            Message reqMsg = new Message(Constants.SocketMsgTag.TAG_WHITEBOARD_CLEAR);
            String json = mapper.writeValueAsString(entity);
            reqMsg.setTxtData(json);

            sendMsg(reqMsg);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 白板恢复
     *
     * @param type
     */
    public void doWhiteboardRedo(int type) {

        try {
            // Same payload as doWhiteboardClear; only the message tag differs.
            ReqWhiteboardOperateEntity entity = new ReqWhiteboardOperateEntity();
            entity.setType(type);

            Message reqMsg = new Message(Constants.SocketMsgTag.TAG_WHITEBOARD_REDO);
            String json = mapper.writeValueAsString(entity);
            reqMsg.setTxtData(json);

            sendMsg(reqMsg);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 白板撤销
     *
     * @param type
     */
    public void doWhiteboardUndo(int type) {

        try {
            // Same payload as doWhiteboardClear; only the message tag differs.
            ReqWhiteboardOperateEntity entity = new ReqWhiteboardOperateEntity();
            entity.setType(type);

            Message reqMsg = new Message(Constants.SocketMsgTag.TAG_WHITEBOARD_UNDO);
            String json = mapper.writeValueAsString(entity);
            reqMsg.setTxtData(json);

            sendMsg(reqMsg);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 开始标注
     *
     * @param entity
     */
    public void doStartAnnotation(ReqAnnotationEntity entity) {
        try {
            // Serializes the caller's annotation entity under the start-annotation tag.
            Message reqMsg = new Message(Constants.SocketMsgTag.TAG_START_ANNOTATION);
            String json = mapper.writeValueAsString(entity);
            reqMsg.setTxtData(json);

            sendMsg(reqMsg);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 结束标注
     **/
    public void doEndAnnotation() {

        // Only the tag is sent.
        Message reqMsg = new Message(Constants.SocketMsgTag.TAG_END_ANNOTATION);

        sendMsg(reqMsg);
    }

    /**
     * PPT 下一页
     **/
    public void doPPTNextPage() {

        // Also triggered by the ACTION_PPT_NEXT broadcast.
        Message reqMsg = new Message(Constants.SocketMsgTag.TAG_PPT_NEXT_PAGE);

        sendMsg(reqMsg);
    }

    /**
     * PPT 上一页
     **/
    public void doPPTPrevPage() {

        // Also triggered by the ACTION_PPT_PREV broadcast.
        Message reqMsg = new Message(Constants.SocketMsgTag.TAG_PPT_PREV_PAGE);

        sendMsg(reqMsg);
    }

    /**
     * 发送PPT
     *
     * @param filePath 文件路径
     */
    public void doOpenPPT(final Handler handler, final String filePath, final String customName) {

        // Runs on a new thread because doSendFile blocks on each chunk's write. Progress reaches
        // the caller only through the handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // No attached info, and the source file is kept after sending.
                doSendFile(handler, Constants.SocketMsgTag.TAG_OPEN_PPT, filePath, customName, null, false);
            }
        }).start();

    }

    /**
     * 显示二维码
     *
     * @param entity
     */
    public void doShowBarcode(ReqBarcodeEntity entity) {
        // Sends the caller's entity under the show-barcode tag.
        try {
            Message reqMsg = new Message(Constants.SocketMsgTag.TAG_SHOW_BARCODE);
            String json = mapper.writeValueAsString(entity);
            reqMsg.setTxtData(json);

            sendMsg(reqMsg);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

    }

    /**
     * 隐藏二维码
     **/
    public void doHideBarcode() {

        // Only the tag is sent.
        Message reqMsg = new Message(Constants.SocketMsgTag.TAG_CLOSE_BARCODE);

        sendMsg(reqMsg);
    }

    /**
     * 发送文件
     *
     * @param filePath   文件路径
     * @param customName 重命名
     * @param attachJson 附加数据
     */
    public void doSendFile(Handler handler, byte tag, String filePath, String customName, String attachJson, boolean isDelete) {
        // Blocks the calling thread until every chunk has been written. The handler, if given,
        // receives start, then one progress message per chunk with the percent in arg1, then end,
        // and it gets the end message on failure too.
        try {
            if (handler != null) {
                android.os.Message msg = new android.os.Message();
                msg.what = Constants.HandlerMsgType.MSG_SOCKET_START_SEND_FILE;
                handler.sendMessage(msg);
            }

            File file = new File(filePath);
            long fileSize = file.length();
            // The file is read in order, and each chunk goes out as one message that repeats the
            // whole file entity.
            FileInputStream is = new FileInputStream(filePath);
            // 每次发送的数据量
            byte[] buffer = new byte[10240];
            int length;

            long position = 0;

            ReqFileEntity entity = new ReqFileEntity();
            // A null or empty customName falls back to the file's own name.
            entity.setFileName(customName == null || customName.equals("") ? file.getName() : customName);
            entity.setAttachInfo(attachJson);
            entity.setTotalSize(fileSize);

            // 读取数据到缓存区,如果没有读取到数据,则返回-1
            while ((length = is.read(buffer, 0, buffer.length)) != -1) {

                position += length;

                Message reqMsg = new Message(tag);
                // The whole 10240-byte buffer is always attached, so length tells the receiver how
                // many bytes are valid. For a 25000-byte file, reads usually give 10240, 10240 and
                // 4520, and receiveFile writes only those counts.
                entity.setLength(length);
                entity.setFinish(false);
                reqMsg.setTxtData(mapper.writeValueAsString(entity));
                // The same buffer array is reused for every chunk. Awaiting the write below stops
                // the next read from overwriting bytes that are still being sent.
                reqMsg.setImgData(buffer);

                WriteFuture wf = sendMsg(reqMsg);
                if (wf != null) {
                    wf.await();
                }

                if (handler != null) {
                    android.os.Message msg = new android.os.Message();
                    msg.what = Constants.HandlerMsgType.MSG_SOCKET_SENDING_FILE;
                    // Counts bytes sent so far over the total: 20480 of 25000 gives 2048000 /
                    // 25000 = 81, and the last chunk gives 100.
                    msg.arg1 = (int) (position * 100 / fileSize);
                    handler.sendMessage(msg);
                }
            }

            // The closing message carries finish=true and no data; its length still holds the last
            // chunk's value. The receiver treats it only as the end marker.
            Message reqMsg = new Message(tag);
            entity.setFinish(true);
            reqMsg.setTxtData(mapper.writeValueAsString(entity));
            sendMsg(reqMsg);

            is.close();

            // The file is deleted only after every chunk and the finish marker have been handed to
            // the socket.
            if (isDelete) {
                file.delete();
            }

            if (handler != null) {
                android.os.Message msg = new android.os.Message();
                msg.what = Constants.HandlerMsgType.MSG_SOCKET_END_SEND_FILE;
                handler.sendMessage(msg);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The caller's progress ends here too.
            if (handler != null) {
                handler.sendEmptyMessage(Constants.HandlerMsgType.MSG_SOCKET_END_SEND_FILE);
            }
        }
    }

    /**
     * 接收文件
     *
     * @param dirPath 文件目标文件夹
     * @param msg     消息实体
     */
    public boolean receiveFile(String dirPath, Message msg) {

        // Appends one chunk to dirPath plus the entity's file name, creating the file if needed.
        // An existing file with that name is appended to, not replaced. It returns true only for
        // the finish message.
        boolean isFinish = false;

        try {
            ReqFileEntity entity = mapper.readValue(msg.getTxtData(), ReqFileEntity.class);

            if (!entity.isFinish()) {

                File file = new File(dirPath, entity.getFileName());
                // A name that resolves outside dirPath, such as one with "..", is refused and
                // returns false, the same value as an unfinished chunk.
                if (!isInsideDir(new File(dirPath), file)) {
                    return false;
                }
                if (!file.exists()) {
                    file.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(file, true);
                // Only the valid count is written, because the sender always attaches its full
                // buffer.
                fos.write(msg.getImgData(), 0, entity.getLength());
                fos.close();

            } else {
                isFinish = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isFinish;
    }

    /**
     * 接收视频文件
     *
     * @param msg
     */
    public boolean receiveVideo(Message msg, String dirPath) {

        // Unlike receiveFile, this only appends to a file that already exists in dirPath. When the
        // name matches a recording started by startRecord, the received bytes land after the
        // microphone audio, whose length stopRecord saved as the split position.
        boolean isFinish = false;
        try {
            // Set on every message so a progress notification always shows this text, even if the
            // connect notification was shown last.
            mBuilder.setContentTitle(getString(R.string.dont_disconnect))
                    .setContentText(getString(R.string.saving_video))
                    .setSmallIcon(R.mipmap.ic_launcher);

            ReqFileEntity entity = mapper.readValue(msg.getTxtData(), ReqFileEntity.class);

            String fileName = entity.getFileName();
            File file = new File(dirPath, fileName);

            // A missing file or an outside path returns false for the finish message too, so no
            // completion notice is shown and the Video row is not updated.
            if (!isInsideDir(new File(dirPath), file) || !file.exists()) {
                return false;
            }

            if (!entity.isFinish()) {
                FileOutputStream fos = new FileOutputStream(file, true);
                fos.write(msg.getImgData(), 0, entity.getLength());
                fos.close();

                //通知栏
                int percent = (int) (file.length() * 100 / entity.getTotalSize());
                mBuilder.setProgress(100, percent, false)
                        .setOngoing(true);
                // Reuses the connection notification's id, so the progress bar replaces it.
                mNotificationManager.notify(NOTIFY_CONNECT, mBuilder.build());

            } else {

                // setProgress(0, 0) removes the bar and setOngoing(false) lets the user dismiss
                // it. The notice uses its own id and opens VideoManagerActivity when tapped.
                isFinish = true;

                Intent resultIntent = new Intent(this, VideoManagerActivity.class);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(VideoManagerActivity.class);
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentTitle(getString(R.string.save_video_complete))
                        .setContentText(null)
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setContentIntent(resultPendingIntent);
                mNotificationManager.notify(NOTIFY_VIDEO_SAVED, mBuilder.build());

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isFinish;
    }

    /**
     * tcp 客户端socket 消息监听事件
     */
    @Override
    public void onSocketMsgReceived(Object message) throws Exception {
        // Called by TcpClient for each decoded message. The switch handles what the service itself
        // needs, then every listener gets the same message. A parse exception thrown here skips
        // the listeners.
        Message msg = (Message) message;

        switch (msg.getTag()) {
            case Constants.SocketMsgTag.TAG_LOGIN: { // 登陆响应

                // Result code 0 means the login succeeded: the host's screen size is saved and the
                // class is started. On any other code nothing is saved, but listeners still see
                // the reply.
                ResLoginEntity entity = mapper.readValue(msg.getTxtData(), ResLoginEntity.class);
                if (entity != null && entity.getResultCode() == 0) {

                    mPref.edit()
                            .putInt(Constants.SharedPreference.PREF_REMOTE_WIDTH, entity.getScreenWidth())
                            .putInt(Constants.SharedPreference.PREF_REMOTE_HEIGHT, entity.getScreenHeigth())
                            .apply();

                    doStartClass();
                }

            }
            break;

            case Constants.SocketMsgTag.TAG_CHECK_STATE: {
                // Echoes the received message back unchanged.
                sendMsg(msg);
            }
            break;

            case Constants.SocketMsgTag.TAG_START_CLASS: { // 开始上课响应

                try {
                    ResStartClassEntity entity = mapper.readValue(msg.getTxtData(), ResStartClassEntity.class);

                    // The tag comes from the host's reply. The directories are derived from it
                    // under the external cache, but they are created only when the tag is not
                    // null.
                    mClassTag = entity.getClassTag();
                    mClassStartTime = System.currentTimeMillis();
                    mClassDir = new File(getExternalCacheDir() + File.separator + mClassTag);
                    mAnnotationDir = new File(mClassDir.getPath() + File.separator + "annotation");

                    if (mClassTag != null) {
                        // mkdirs creates the class directory and its annotation folder in one
                        // call.
                        mAnnotationDir.mkdirs();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            break;
            case Constants.SocketMsgTag.TAG_END_CLASS: { // 结束上课响应或视频文件数据
                try {
                    // This tag carries two payloads: the end-class reply, which has a resultCode
                    // key, and video file chunks, which have file fields instead.
                    JSONObject json = new JSONObject(msg.getTxtData());

                    if (json.has("resultCode")) {

                        // On success the tag is cleared, the class folders are deleted and the
                        // session is closed. The break leaves only the switch, so listeners are
                        // still told.
                        if (json.getInt("resultCode") == 0) {
                            mClassTag = null;
                            clearClassDir();
                            doCloseSession();
                        }
                        break;
                    }

                    // Without an external cache directory, video chunks are dropped.
                    File dir = getExternalCacheDir();

                    if (dir != null) {

                        // Parsed a second time here to get the file name and total size for the
                        // database update.
                        ReqFileEntity entity = mapper.readValue(msg.getTxtData(), ReqFileEntity.class);

                        // True only for the finish message. The row found by file name is then
                        // marked state 2 with the host's total size, after state 0 on insert and
                        // state 1 on stop.
                        if (receiveVideo(msg, dir.getPath())) {
                            Video savedVideo = dataOper.getVideoByName(entity.getFileName());
                            savedVideo.setSize(entity.getTotalSize());
                            savedVideo.setState(2);
                            dataOper.updateVideo(savedVideo);
                        }
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
            break;
            case Constants.SocketMsgTag.TAG_START_RECORD: { // 开始录音响应
                // Success starts the microphone recording under the file name given in the reply's
                // message.
                ResultEntity entity = mapper.readValue(msg.getTxtData(), ResultEntity.class);

                if(entity.getResultCode() == 0) {
                    startRecord(entity.getMessage());
                } else {

                    // 创建一个Handler
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(SocketService.this, R.string.start_record_fail, Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // The wear side is told the local flag whether or not the start succeeded.
                JSONObject json = new JSONObject();
                try {
                    json.put("isRecording", mIsRecording);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendRemoteMessage(WearListenerService.PATH_TOGGLE_RECORD, json.toString());
            }
            break;
            case Constants.SocketMsgTag.TAG_STOP_RECORD: { // 停止录音响应

                ResultEntity entity = mapper.readValue(msg.getTxtData(), ResultEntity.class);
                // Only a successful stop reply ends the local recording; the flag is reported to
                // the wear side either way.
                if (entity.getResultCode() == 0) {
                    stopRecord();
                }

                JSONObject json = new JSONObject();
                try {
                    json.put("isRecording", mIsRecording);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                sendRemoteMessage(WearListenerService.PATH_TOGGLE_RECORD, json.toString());
            }
            break;

            default:
                break;
        }

        // Every message reaches the listeners after the service's own handling. The copy-on-write
        // list lets screens add or remove themselves during this loop.
        for (SocketListener listener : listeners) {
            listener.onSocketMsgReceived(msg);
        }

    }

    public long getDuration() {
        // Milliseconds since the start-class reply, or 0 before one: a class started 90,000 ms ago
        // gives 90000.
        return mClassStartTime != 0 ? System.currentTimeMillis() - mClassStartTime : 0;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The separator is
     * added so that /cache/abc does not match /cache/abcdef/x, and a name that resolves to the
     * directory itself, such as ".", is refused.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the files in the annotation folder, then the folder, then the class folder.
     * File.delete fails quietly on a folder that is not empty, so leftover content keeps that
     * folder in place.
     */
    private void clearClassDir() {
        if(mAnnotationDir != null) {
            File[] tmpFiles = mAnnotationDir.listFiles();
            if (tmpFiles != null) {
                for(File tmpFile:tmpFiles) {
                    tmpFile.delete();
                }
            }
            mAnnotationDir.delete();
        }

        if (mClassDir != null) {
            mClassDir.delete();
        }
    }

    /**
     * Null until the first start-class reply.
     */
    public File getAnnotationDir() {
        return mAnnotationDir;
    }

    /**
     * Null until the first start-class reply.
     */
    public File getClassDir() { return mClassDir;}

    public boolean isRecording() {
        // Changes only when a host reply reaches startRecord or stopRecord, not when a request is
        // sent.
        return mIsRecording;
    }

    public void doStartRecord() {
        // Only asks the host. Local recording starts when the TAG_START_RECORD reply comes back
        // with result code 0.
        sendMsg(new Message(Constants.SocketMsgTag.TAG_START_RECORD));
    }

    private void startRecord(String fileName) {

        // Ignored without an external cache directory, and while a recording is already running.
        if (getExternalCacheDir() != null && !mIsRecording) {
            File recordFile = new File(getExternalCacheDir(), fileName);
            // The host picks the file name, so a name resolving outside the cache directory is
            // refused and nothing starts.
            if (!isInsideDir(getExternalCacheDir(), recordFile)) {
                return;
            }
            mRecordFile = recordFile;

            mRecorder = new MediaRecorder();
            // MediaRecorder needs the source first, then the output format, then the encoder and
            // its settings, then prepare and start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);//从麦克风采集声音数据，MediaRecorder.AudioSource.MIC采用该种声音来源为麦克风
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);//设置文件的输出格式
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);//设置录音内容编码格式
            mRecorder.setAudioEncodingBitRate(16);
            mRecorder.setAudioSamplingRate(44100);//设置录音采样率
            mRecorder.setOutputFile(mRecordFile.getPath());//设置导出文件的文件路径

            // A failed prepare or start is only logged. The flag, start time and Video row below
            // are still set, and stopRecord's catch handles that recorder later.
            try {
                mRecorder.prepare();
                //使录音机开始录音，在执行该函数前必须执行mRecord.prepare()函数，且执行顺序不可调换，不可连续执行start函数
                mRecorder.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mIsRecording = true;
            mRecordStartTime = System.currentTimeMillis();

            // The new row starts in state 0. It gets the user id -1 when none is saved, and the
            // row id is kept for stopRecord.
            Video video = new Video();
            video.setTitle(getString(R.string.new_video));
            video.setFileName(fileName);
            video.setUserId(mPref.getLong(Constants.SharedPreference.PREF_USER_ID, -1));
            video.setCreateTime((new Date()).getTime());
            video.setState(0);

            mVideoId = dataOper.insertVideo(video);
        }
    }

    public void doStopRecord() {
        // Only asks the host. Local recording stops when the TAG_STOP_RECORD reply reports
        // success.
        sendMsg(new Message(Constants.SocketMsgTag.TAG_STOP_RECORD));
    }

    private void stopRecord() {
        // Does nothing unless a recording is running, so repeat calls from doEndClass, doCleanup
        // and the stop reply are harmless.
        if (mRecorder != null && mIsRecording) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // A recorder whose prepare or start failed has nothing to stop; the host's
                // recording still ends and is kept.
                e.printStackTrace();
            }
            // reset then release frees the recorder. Setting the field to null makes the next
            // startRecord build a new one.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            mIsRecording = false;

            Video video = dataOper.getVideo(mVideoId);
            if (video != null) {
                // The split position is the size of the recorded file at stop time, and the
                // duration is in milliseconds; stopping 65,000 ms after the start stores 65000.
                // State 1 marks it stopped.
                video.setSplitPos(mRecordFile.length());
                video.setDuration((int) (System.currentTimeMillis() - mRecordStartTime));
                video.setState(1);

                dataOper.updateVideo(video);
            }
        }
    }

    public void toggleRecord() {
        // Goes by the local flag and only sends a request; the flag itself changes when the host's
        // reply arrives.
        if (mIsRecording) {
            doStopRecord();
        } else {
            doStartRecord();
        }
    }

    @Override
    public void onSessionOpened() {

    }

    /**
     * tcp 客户端 socket 连接监听事件
     */
    @Override
    public void onSocketConnected(boolean isConnected) {

        // Listeners hear the result first. doLogin runs whatever isConnected is, and when the
        // session is not active, sendMsg drops the login.
        for (SocketListener listener : listeners) {
            listener.onSocketConnected(isConnected);
        }

        doLogin();
    }

    /**
     * tcp 客户端 socket 会话关闭监听事件
     */
    @Override
    public void onSocketSessionClosed() {
        // Cleanup comes first, so the recording is saved and the wear side is told before the
        // screens react.
        doCleanup();

        for (SocketListener listener : listeners) {
            listener.onSocketSessionClosed();
        }

    }

    /**
     * tcp 客户端 socket 异常监听事件
     */
    @Override
    public void onSocketException(Throwable cause) {
        // Handled like a closed session: recording stopped, wear side told, connection
        // notification removed.
        doCleanup();

        for (SocketListener listener : listeners) {
            listener.onSocketException(cause);
        }
    }

    private void doCleanup() {
        // Saves any running recording's row, tells the wear nodes the socket is down and removes
        // the connection notification; the video-saved notice stays.
        stopRecord();

        sendRemoteMessage(WearListenerService.PATH_SOCKET_DISCONNECT, "");
        mNotificationManager.cancel(NOTIFY_CONNECT);
    }

    /**
     * tcp 客户端处理事件
     */
    public interface SocketListener {

        /**
         * Called on the socket thread for every message, after the service's own handling.
         */
        void onSocketMsgReceived(Message msg);

        /**
         * Receives the raw result passed to onSocketConnected, which may be false.
         */
        void onSocketConnected(boolean isConnected);

        /**
         * 会话关闭事件
         */
        void onSocketSessionClosed();

        /**
         * Called after doCleanup has already stopped any recording.
         */
        void onSocketException(Throwable cause);
    }

    public class LocalBinder extends Binder {
        /**
         * Bound callers in the same process get the service itself and call its methods directly.
         */
        public SocketService getService() {
            return SocketService.this;
        }
    }

    /**
     * Null until a wear-connect start command; while it is null or not connected, every wear send
     * is skipped.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onConnected(Bundle bundle) {
        // Completes a wear-connect request that arrived before the client was connected.
        responseWearConnect();
    }

    /**
     * Sends the link state, the class duration in milliseconds and the recording flag. A JSON
     * error is logged, and whatever was put so far is still sent.
     */
    private void responseWearConnect() {
        JSONObject json = new JSONObject();
        try {
            json.put("isActive", isActive());
            json.put("duration", getDuration());
            json.put("isRecording", mIsRecording);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendRemoteMessage(WearListenerService.PATH_WEAR_CONNECT, json.toString());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Looks up this device's own node, then sends the message to it once the lookup completes.
     */
    private void sendLocalMessage(final String path, final String msg) {

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

            PendingResult<NodeApi.GetLocalNodeResult> localNode = Wearable.NodeApi.getLocalNode(mGoogleApiClient);
            localNode.setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
                @Override
                public void onResult(NodeApi.GetLocalNodeResult getLocalNodeResult) {
                    Wearable.MessageApi.sendMessage(mGoogleApiClient, getLocalNodeResult.getNode().getId(),
                            path, msg.getBytes());
                }
            });
        }
    }

    /**
     * Fire and forget: the node lookup is asynchronous, and the message goes to every connected
     * node once it completes; an empty node list sends nothing. The text is converted with the
     * platform's default charset.
     */
    private void sendRemoteMessage(final String path, final String msg) {

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {

            PendingResult<NodeApi.GetConnectedNodesResult> connectedNodes = Wearable.NodeApi.getConnectedNodes(mGoogleApiClient);
            connectedNodes.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                @Override
                public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                    for (Node node : getConnectedNodesResult.getNodes()) {
                        Log.e(TAG, "sendRemoteMessage:" + node.getDisplayName() + ":" + path);
                        Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                path, msg.getBytes());
                    }
                }
            });
        }
    }

}
