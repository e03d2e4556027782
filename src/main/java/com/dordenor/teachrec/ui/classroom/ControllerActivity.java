/*
 * Remote-control screen for a connected host. Button handlers send commands through the
 * SocketService that onSocketPrepare stores. The host's replies come back through
 * onOtherMsgReceived, which updates the record button, shows toasts, or opens the whiteboard,
 * annotation and barcode screens. File-send progress arrives on the activity's handler and drives
 * a progress dialog, while a one-second timer shows the service's recording duration and a looping
 * alpha animation flags active recording. onStop posts a notification that either leads back here
 * or reports disconnecting, and onStart removes it. getSocketService() returns null until
 * onSocketPrepare has run, so the handlers depend on that call coming first.
 */
package com.dordenor.teachrec.ui.classroom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqAnnotationEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqBarcodeEntity;
import com.dordenor.teachrec.net.socket.entity.req.ReqFileEntity;
import com.dordenor.teachrec.net.socket.entity.res.ResAnnotationEntity;
import com.dordenor.teachrec.net.socket.entity.res.ResBarcodeEntity;
import com.dordenor.teachrec.net.socket.msg.Message;
import com.dordenor.teachrec.ui.group.GroupBarcodeActivity;
import com.dordenor.teachrec.ui.group.SelectGroupActivity;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class ControllerActivity extends BaseSocketActivity {
    /**
     * Read from the launching intent's "hostName" extra; it is shown on screen and in the
     * notification, and is put back into the notification's intent so a relaunch shows the same
     * host.
     */
    private String mHostName;
    private SocketService mSocketService;
    private TextView mDuration;
    private CountDownTimer mTimer;
    private View btnRecord;
    /**
     * One Jackson mapper, reused to turn each reply's text payload into a ResultEntity or one of
     * its relatives.
     */
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * A horizontal dialog with a maximum of 100 that cannot be cancelled; onHandleMessage alone
     * shows it, moves it and dismisses it.
     */
    private ProgressDialog mProgressDlg;
    /**
     * These request codes let onActivityResult tell apart returns from group selection, the
     * barcode screen and annotation history.
     */
    private static final int REQ_SELECT_GROUP = 100;
    private static final int REQ_SHOW_BARCODE = 101;
    private static final int REQ_SELECT_ANNOTATION = 102;
    private NotificationCompat.Builder mBuilder;
    private NotificationManagerCompat mNotifyManager;
    /**
     * Only a confirmed exit sets this, just before finish(); it makes onStop post the
     * disconnecting notice instead of the ongoing notification that returns to this screen.
     */
    private boolean mIsExiting;
    private View mRecordIndicator;
    private ObjectAnimator mRecordAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller);
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDlg.setMax(100);
        mProgressDlg.setTitle(getString(R.string.please_wait));
        mProgressDlg.setCancelable(false);
        mHostName = getIntent().getStringExtra("hostName");
        mNotifyManager = NotificationManagerCompat.from(this);
        mBuilder = new NotificationCompat.Builder(this);
        mRecordIndicator = findViewById(R.id.record_indicator);
        // The 18 alpha keyframes are evenly spaced over 1200 ms, about 70.6 ms apart. The
        // indicator stays fully shown for about 282 ms, fades out over one step, stays hidden for
        // seven steps (about 494 ms), then fades back in and stays shown, giving a blink.
        mRecordAnim = ObjectAnimator.ofFloat(mRecordIndicator, "alpha",
                1f, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f, 1f, 1f);
        mRecordAnim.setInterpolator(new LinearInterpolator());
        mRecordAnim.setDuration(1200);
        // The animation repeats until cancel() runs, which happens on a successful stop reply, on
        // session close, on a socket exception and in onDestroy.
        mRecordAnim.setRepeatCount(ObjectAnimator.INFINITE);
        mRecordAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mRecordIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mRecordIndicator.setVisibility(View.INVISIBLE);
            }
        });
        findViewById(R.id.btn_annotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This request has no file name set, unlike the one built from a history pick in
                // onActivityResult; the host's answer comes back as TAG_START_ANNOTATION.
                getSocketService().doStartAnnotation(new ReqAnnotationEntity());
            }
        });
        ((TextView) findViewById(R.id.host_name)).setText(mHostName);
        btnRecord = findViewById(R.id.btn_record);
        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSocketService().toggleRecord();
                // The button is enabled again by the tag 18 or 19 reply, whatever its result, so
                // a second toggle cannot be sent while the first one is pending.
                btnRecord.setEnabled(false);
            }
        });
        mDuration = (TextView) findViewById(R.id.duration);
        findViewById(R.id.btn_open_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both chooser constructors pass a null listener to init, so the select listener
                // is attached below, after the dialog is shown.
                FileChooserView view = new FileChooserView(ControllerActivity.this, null);
                view.setBackgroundColor(getResources().getColor(R.color.primary_color));
                final AlertDialog fileChooserDlg = new AlertDialog.Builder(ControllerActivity.this)
                        .setView(view)
                        .create();
                fileChooserDlg.show();
                view.setOnFileSelectListener(new FileChooserView.OnFileSelectListener() {
                    @Override
                    public void onFileSelected(String path) {
                        fileChooserDlg.dismiss();
                        File file = new File(path);
                        // lastIndexOf keeps only the last extension: "lesson.final.pptx" gives
                        // ".pptx", and a name starting with its only dot, such as ".notes", is
                        // kept whole as the suffix.
                        int index = file.getName().lastIndexOf(".");
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault());
                        // files without an extension get no suffix
                        String fileName = dateFormatter.format(new Date())
                                + (index >= 0 ? file.getName().substring(index, file.getName().length()) : "");
                        // The handler is passed so that transfer progress reaches onHandleMessage;
                        // the host's open result arrives later as TAG_OPEN_PPT.
                        getSocketService().doOpenPPT(getHandler(), path, fileName);
                    }
                });
            }
        });
        findViewById(R.id.btn_whiteboard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSocketService().doOpenWhiteboard();
            }
        });
        findViewById(R.id.btn_next_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSocketService().doPPTNextPage();
            }
        });
        findViewById(R.id.btn_prev_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSocketService().doPPTPrevPage();
            }
        });
        findViewById(R.id.btn_browse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The history screen returns the chosen file as a "path" extra, which is handled
                // under REQ_SELECT_ANNOTATION.
                startActivityForResult(new Intent(ControllerActivity.this, AnnotationHistoryActivity.class),
                        REQ_SELECT_ANNOTATION);
            }
        });
        findViewById(R.id.btn_quite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        findViewById(R.id.btn_barcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item 0 asks the host to show the app download barcode straight away; item 1
                // first picks a group, and the barcode is sent from onActivityResult.
                new AlertDialog.Builder(ControllerActivity.this)
                        .setItems(
                                new String[]{
                                        getString(R.string.barcode_app_download),
                                        getString(R.string.barcode_join_group),
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                // 显示app下载二维码
                                                showBarcode(Constants.DOWNLOAD_PAGE,
                                                        getString(R.string.app_download_desc));
                                                break;
                                            case 1:
                                                // 选择分组后显示加入分组二维码
                                                Intent intent = new Intent(ControllerActivity.this, SelectGroupActivity.class);
                                                startActivityForResult(intent, REQ_SELECT_GROUP);
                                                break;
                                        }
                                    }
                                })
                        .setCancelable(true)
                        .show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Removes the notification that onStop posts under the same id.
        mNotifyManager.cancel(SocketService.NOTIFY_CONNECT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Two cases: a confirmed exit posts a dismissable "disconnecting" notice; a live session
        // posts an ongoing notice that reopens this screen. With neither, nothing is posted.
        if (mIsExiting) {
            mBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.disconnecting_tip))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(false);
            mNotifyManager.notify(SocketService.NOTIFY_CONNECT, mBuilder.build());
        } else if (mSocketService.isActive()) {
            // The intent carries hostName because onCreate reads it from there;
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent under request
            // code 0.
            Intent resultIntent = new Intent(this, ControllerActivity.class);
            resultIntent.putExtra("hostName", mHostName);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ControllerActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.host_has_connected, mHostName))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(resultPendingIntent)
                    .setOngoing(true);
            mNotifyManager.notify(SocketService.NOTIFY_CONNECT, mBuilder.build());
        }
    }

    @Override
    protected void onSocketPrepare(final SocketService socketService) {
        super.onSocketPrepare(socketService);
        mSocketService = socketService;
        // 刷新计时
        mTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mDuration.setText(Utils.formatMillion2(mSocketService.getDuration()));
            }

            @Override
            public void onFinish() {

            }
        };
        mTimer.start();
        // This brings the button and indicator in line with a recording already running in the
        // service, for example when the screen is reopened from the notification.
        if (mSocketService.isRecording()) {
            btnRecord.setBackgroundResource(R.drawable.selector_btn_record_stop);
            mRecordAnim.start();
        } else {
            btnRecord.setBackgroundResource(R.drawable.selector_btn_record_normal);
        }
    }

    @Override
    public SocketService getSocketService() {
        return mSocketService;
    }

    @Override
    public void onOtherMsgReceived(Message msg) {
        switch (msg.getTag()) {
            case Constants.SocketMsgTag.TAG_OPEN_WHITEBOARD:
                Intent intent = new Intent(this, WhiteboardActivity.class);
                startActivity(intent);
                break;
            case Constants.SocketMsgTag.TAG_OPEN_PPT:
                // 打开文件返回结果
                ResultEntity resultEntity = null;
                try {
                    resultEntity = mapper.readValue(msg.getTxtData(), ResultEntity.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (resultEntity != null && resultEntity.getResultCode() == 0) {
                    Toast.makeText(this, getString(R.string.file_is_opened), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, resultEntity != null ? resultEntity.getMessage()
                            : getString(R.string.file_open_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            case Constants.SocketMsgTag.TAG_PPT_NEXT_PAGE:
            case Constants.SocketMsgTag.TAG_PPT_PREV_PAGE:
                resultEntity = null;
                try {
                    resultEntity = mapper.readValue(msg.getTxtData(), ResultEntity.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Only resultCode 1 produces a toast with the host's message; code 0 or an
                // unparsable reply passes silently.
                if (resultEntity != null && resultEntity.getResultCode() == 1) {
                    Toast.makeText(this, resultEntity.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            case Constants.SocketMsgTag.TAG_START_ANNOTATION:
                // 开始批注
                try {
                    JSONObject object = new JSONObject(msg.getTxtData());
                    // Two payload shapes share this tag. A reply with "resultCode" names a file
                    // already in the annotation directory, while any other payload is a piece of a
                    // file the host is sending.
                    boolean isStart = object.has("resultCode");
                    if (isStart) {
                        ResAnnotationEntity resAnnotationEntity = mapper.readValue(msg.getTxtData(),
                                ResAnnotationEntity.class);
                        if (resAnnotationEntity.getResultCode() == 0) {
                            File annotationFile = new File(getSocketService().getAnnotationDir(),
                                    resAnnotationEntity.getFileName());
                            intent = new Intent(this, AnnotateActivity.class);
                            intent.putExtra("filePath", annotationFile.getPath());
                            startActivity(intent);
                        }
                    } else {
                        // 接收服务器传递的文件
                        boolean isDone = getSocketService().receiveFile(getSocketService().getAnnotationDir().getPath(), msg);
                        if (isDone) {
                            ReqFileEntity receiveFile = mapper.readValue(msg.getTxtData(), ReqFileEntity.class);
                            File annotationFile = new File(getSocketService().getAnnotationDir(), receiveFile.getFileName());
                            intent = new Intent(this, AnnotateActivity.class);
                            intent.putExtra("filePath", annotationFile.getPath());
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case Constants.SocketMsgTag.TAG_START_RECORD:
                // 开始录制返回结果
                btnRecord.setEnabled(true);
                try {
                    ResultEntity resDto = mapper.readValue(msg.getTxtData(), ResultEntity.class);
                    // A non-zero code leaves the button image and the indicator as they were.
                    if (resDto.getResultCode() == 0) {
                        mRecordAnim.start();
                        Toast.makeText(this, getString(R.string.start_recording), Toast.LENGTH_SHORT).show();
                        btnRecord.setBackgroundResource(R.drawable.selector_btn_record_stop);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case Constants.SocketMsgTag.TAG_STOP_RECORD:
                // 结束录制返回结果
                btnRecord.setEnabled(true);
                try {
                    ResultEntity resDto = mapper.readValue(msg.getTxtData(), ResultEntity.class);
                    if (resDto.getResultCode() == 0) {
                        mRecordAnim.cancel();
                        Toast.makeText(this, getString(R.string.recording_stopped), Toast.LENGTH_SHORT).show();
                        btnRecord.setBackgroundResource(R.drawable.selector_btn_record_normal);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case Constants.SocketMsgTag.TAG_SHOW_BARCODE:
                // 显示二维码
                try {
                    ResBarcodeEntity resDto = mapper.readValue(msg.getTxtData(), ResBarcodeEntity.class);
                    if (resDto.getResultCode() == 0) {
                        intent = new Intent(this, GroupBarcodeActivity.class);
                        intent.putExtra("content", resDto.getContent());
                        intent.putExtra("title", resDto.getDesc());
                        // Started for a result so that leaving the barcode screen triggers
                        // doHideBarcode in onActivityResult.
                        startActivityForResult(intent, REQ_SHOW_BARCODE);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public void confirmExit() {
        // The wording warns separately when a recording is running. Only the neutral OK button
        // ends the class; cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(mSocketService.isRecording() ? getString(R.string.exit_confirm_recording)
                        : getString(R.string.exit_confirm))
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSocketService.doEndClass();
                        // This is set before finish() so that onStop, which runs as the screen
                        // goes away, sees it and posts the disconnecting notice.
                        mIsExiting = true;
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onSocketSessionClosed() {
        super.onSocketSessionClosed();
        // The socket callback may arrive off the UI thread, so the cancel is posted to the UI
        // thread, where the animator was started.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecordAnim.cancel();
            }
        });
    }

    @Override
    public void onSocketException(Throwable cause) {
        super.onSocketException(cause);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecordAnim.cancel();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_SHOW_BARCODE:
                // This runs whatever the result code, including a back press, so the host always
                // hides the barcode it showed.
                getSocketService().doHideBarcode();
                break;
            case REQ_SELECT_GROUP:
                if (resultCode == RESULT_OK && data != null) {
                    // For example, authCode "A1" and groupName "Blue" give the prefix followed by
                    // "A1" as content, and "<join group text> Blue" as the title.
                    String qrcode = Constants.BARCODE_PREFIX.PREFIX_JOIN_GROUP
                            + data.getStringExtra("authCode");
                    final String title = getString(R.string.barcode_join_group)
                            + " " + data.getStringExtra("groupName");
                    showBarcode(qrcode, title);
                }
                break;
            case REQ_SELECT_ANNOTATION:
                if (resultCode == RESULT_OK && data != null) {
                    String path = data.getStringExtra("path");
                    File file = new File(path);
                    ReqAnnotationEntity reqAnnotationEntity = new ReqAnnotationEntity();
                    // Only the file name is sent, not the local path from the history screen.
                    reqAnnotationEntity.setFileName(file.getName());
                    getSocketService().doStartAnnotation(reqAnnotationEntity);
                }
                break;
        }
    }

    /**
     * Sends the barcode to the host. The host's TAG_SHOW_BARCODE reply with code 0 then opens
     * GroupBarcodeActivity with this content and title.
     */
    private void showBarcode(String barcode, String title) {
        ReqBarcodeEntity qrDto = new ReqBarcodeEntity();
        qrDto.setContent(barcode);
        qrDto.setDesc(title);
        getSocketService().doShowBarcode(qrDto);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null if onSocketPrepare never ran.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // The endless indicator animation would hold this screen; a new screen starts it again
        // from the service's state.
        mRecordAnim.cancel();
    }

    /**
     * MSG_SOCKET_SENDING_FILE carries progress in arg1, read as a percentage against setMax(100).
     * MSG_SOCKET_START_SEND_FILE shows the dialog and MSG_SOCKET_END_SEND_FILE is the only thing
     * that dismisses it, since it is not cancelable.
     */
    @Override
    protected void onHandleMessage(android.os.Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case Constants.HandlerMsgType.MSG_SOCKET_SENDING_FILE:
                mProgressDlg.setProgress(msg.arg1);
                break;
            case Constants.HandlerMsgType.MSG_SOCKET_START_SEND_FILE:
                // The title replaces "please wait" from onCreate and is left as "opening file" for
                // later transfers.
                mProgressDlg.setTitle(R.string.opening_file);
                mProgressDlg.show();
                break;
            case Constants.HandlerMsgType.MSG_SOCKET_END_SEND_FILE:
                mProgressDlg.dismiss();
                break;
        }
    }
}
