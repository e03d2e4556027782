/*
 * Lets the user answer a question by drawing over the question's saved strokes while the
 * microphone records, then zips the result and uploads it. onCreate reads the strokes file "d"
 * from the given path, scales it to the view once the view is laid out, and binds UploadService.
 * Start makes a time-named folder in the external cache, records audio into "a" there, and runs a
 * one-second clock, while onHandWrite logs each new stroke event with its delay. Stop writes all
 * strokes as JSON "d" and a picture "i" into the folder, and post zips the folder and hands the
 * zip to the service, whose progress comes back through onUpload. isRecording and isFinish decide
 * which menu actions show.
 */
package com.dordenor.teachrec.ui.group;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.comm.DrawingEntity;
import com.dordenor.teachrec.net.comm.PointEntity;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqUploadEntity;
import com.dordenor.teachrec.net.http.entity.res.ResUploadResultEntity;
import com.dordenor.teachrec.net.http.request.NewSubjectRequest;
import com.dordenor.teachrec.ui.BaseActivity;
import com.dordenor.teachrec.ui.UploadService;
import com.dordenor.teachrec.ui.whiteboard.HandwritingView;
import com.dordenor.teachrec.ui.whiteboard.shape.AbsShape;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class AnswerQuestionActivity extends BaseActivity implements HandwritingView.HandWritingCallback, UploadService.UploadCallback, NewSubjectRequest.NewSubjectCallback {
    /**
     * Opaque blue in Android's ARGB packing, used as the pen colour for new strokes.
     */
    private static final int DEF_COLOR = 0xff0000ff;
    /**
     * Also the floor for pen sizes of loaded strokes after they are scaled down.
     */
    private static final float DEF_PEN_SIZE = 1.5f;
    /**
     * The message code the clock timer sends each second; onHandleMessage reacts only to this
     * value.
     */
    private static final int MSG_RECORD_TIME = 100;

    private HandwritingView mHandwritingView;
    private UploadService mUploadService;
    private boolean mIsBind;

    /**
     * mOldPoints stays null until the view's first layout, and its points are then rescaled in
     * place to view pixels; mNewPoints holds only the strokes drawn since start and is emptied by
     * delete.
     */
    private List<PointEntity> mOldPoints, mNewPoints = new ArrayList<>();
    private MediaRecorder mRecorder;
    private Timer mRecordTimer;
    private TextView mTxtTime;

    /**
     * isRecording is true from start to stop; isFinish is true from stop until delete.
     */
    private boolean isRecording, isFinish;
    /**
     * mStartTime is the start time in ms, mTimeTag the time of the last stroke event used for
     * delays, and mDuration the stop time minus the start time, sent as "duration".
     */
    private long mStartTime, mTimeTag, mDuration;
    /**
     * The start time down to the second; it names both the folder and the zip file.
     */
    private String mDirName;
    private File mDir;
    private ProgressDialog mProgressDlg;
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * 0 stands for an id missing from the intent.
     */
    private long mQuestionId, mGroupId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_question);
        final String path = getIntent().getStringExtra("path");
        mQuestionId = getIntent().getLongExtra("id", 0);

        // Without a path or a question id the screen is left with only its layout: no toolbar
        // setup, no loading and no service binding.
        if (path == null || mQuestionId == 0)
            return;

        mGroupId = getIntent().getLongExtra("groupId", 0);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // The clock sits at the right end of the toolbar and is visible only while recording.
        mTxtTime = new TextView(this);
        mTxtTime.setTextColor(ContextCompat.getColor(this, R.color.white));
        mTxtTime.setTextSize(16f);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
        toolbar.addView(mTxtTime, layoutParams);

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mHandwritingView = (HandwritingView) findViewById(R.id.handwriting_view);
        mHandwritingView.setPenWidth(DEF_PEN_SIZE);
        mHandwritingView.setPenColor(DEF_COLOR);
        // Drawing is off until the start action turns it on.
        mHandwritingView.setCanDraw(false);

        // A range of 0 to 100 matches the percent values that onUpload passes to setProgress.
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDlg.setMax(100);
        mProgressDlg.setTitle(getString(R.string.please_wait));
        mProgressDlg.setCancelable(false);

        // Loading waits for the first layout because the scale needs the view's real size; the
        // listener removes itself at once so the load runs only once.
        mHandwritingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mHandwritingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mOldPoints = new ArrayList<>();

                File file = new File(path + File.separator + "d");
                try {
                    DrawingEntity entity = mapper.readValue(file, DrawingEntity.class);
                    // The smaller ratio keeps the whole drawing in view with its aspect kept, e.g.
                    // a 1000x800 drawing in a 500x600 view gives min(0.5, 0.75) = 0.5.
                    float scale = Math.min(mHandwritingView.getWidth() / (float) entity.getWidth(), mHandwritingView.getHeight() / (float) entity.getHeight());
                    // The file's older points come before its own points, and stop saves this
                    // whole list as the old points, so every answer carries the full stroke
                    // history.
                    if (entity.getOldPoints() != null)
                        mOldPoints.addAll(entity.getOldPoints());
                    mOldPoints.addAll(entity.getPoints());
                    for (PointEntity pointEntity : mOldPoints) {
                        // Each point is drawn with the scale, then its stored values are rewritten
                        // to view pixels so they match the width and height that stop saves; a pen
                        // size of 2.0 at scale 0.5 gives 1.0 and is raised to 1.5.
                        mHandwritingView.drawPointEntity(pointEntity, scale);
                        pointEntity.setX(pointEntity.getX() * scale);
                        pointEntity.setY(pointEntity.getY() * scale);
                        pointEntity.setPenSize(Math.max(DEF_PEN_SIZE, pointEntity.getPenSize() * scale));
                    }

                } catch (IOException e) {
                    // A failed read leaves whatever points were added so far; the callback below
                    // is still set, so drawing works anyway.
                    e.printStackTrace();
                }

                mHandwritingView.setHandWriterCallback(AnswerQuestionActivity.this);
            }
        });

        doBindService();
    }

    /**
     * On connect this screen becomes the listener for upload progress; on disconnect the reference
     * is cleared, so post then does nothing.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mUploadService = ((UploadService.LocalBinder) service).getService();
            mUploadService.setHandlerMessageListener(AnswerQuestionActivity.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            mUploadService = null;
        }
    };

    void doBindService() {
        bindService(new Intent(this, UploadService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set without checking bindService's result; doUnbindService checks it so the service is
        // unbound at most once.
        mIsBind = true;
    }

    void doUnbindService() {
        if (mIsBind) {
            unbindService(mConnection);
            mIsBind = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving while recording ends the recording and its clock, and the service drops this
        // screen as its listener.
        if (mRecordTimer != null)
            mRecordTimer.cancel();
        // Does nothing when no recorder is running.
        stopRecord();
        if (mUploadService != null)
            mUploadService.setHandlerMessageListener(null);
        doUnbindService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_new_question, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Recording shows only stop; before any recording only start shows; after stop, delete and
        // post show.
        if (isRecording) {
            menu.findItem(R.id.action_stop).setVisible(true);
            menu.findItem(R.id.action_start).setVisible(false);
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_post).setVisible(false);
            mTxtTime.setVisibility(View.VISIBLE);
        } else {
            menu.findItem(R.id.action_stop).setVisible(false);
            menu.findItem(R.id.action_start).setVisible(!isFinish);
            menu.findItem(R.id.action_delete).setVisible(isFinish);
            menu.findItem(R.id.action_post).setVisible(isFinish);
            mTxtTime.setVisibility(View.GONE);
        }
        return true;
    }

    @Override
    public void onUpload(ResUploadResultEntity msg) {
        // On done, resultCode 0 closes the screen with RESULT_OK; any other code only shows the
        // message.
        if (msg.getStatus() == UploadService.STATUS_UPLOADING) {
            mProgressDlg.setProgress(msg.getPercent());
        } else if (msg.getStatus() == UploadService.STATUS_FINISH) {
            mProgressDlg.dismiss();
            if (msg.getResultCode() == 0) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(this, msg.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onNewSubjectResponse(ResultEntity res) {
        // Any non-null response closes the screen with RESULT_OK; a null response leaves it open.
        if (res != null) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_start:
                mHandwritingView.setCanDraw(true);
                mStartTime = System.currentTimeMillis();
                // Starting the tag at the start time makes the first stroke's delay count from the
                // start of the recording.
                mTimeTag = mStartTime;

                // Names are exact to the second, so two starts within the same second share one
                // folder.
                mDirName = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(mStartTime);
                mDir = new File(getExternalCacheDir() + File.separator + mDirName);
                mDir.mkdirs();
                startRecord(new File(mDir.getPath() + File.separator + "a").getPath());
                // Any earlier timer is cancelled first so only one clock ticks.
                if (mRecordTimer != null)
                    mRecordTimer.cancel();

                mRecordTimer = new Timer();
                // Runs on the timer's own thread, so it sends a message through getHandler instead
                // of touching the clock view directly; the first tick comes at once, then one
                // every 1000 ms.
                mRecordTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = new Message();
                        msg.what = MSG_RECORD_TIME;
                        getHandler().sendMessage(msg);
                    }
                }, 0, 1000);

                isRecording = true;
                // Makes the menu run onPrepareOptionsMenu again with the new flags.
                invalidateOptionsMenu();
                break;
            case R.id.action_stop:
                // For example, a start at 10000 ms and a stop at 75500 ms give a duration of
                // 65500.
                mDuration = System.currentTimeMillis() - mStartTime;

                DrawingEntity entity = new DrawingEntity();
                // The view's size is saved with points already in view pixels, so the next load
                // can work out its scale from it.
                entity.setWidth(mHandwritingView.getWidth());
                entity.setHeight(mHandwritingView.getHeight());
                entity.setPoints(mNewPoints);
                entity.setOldPoints(mOldPoints);

                try {
                    mapper.writeValue(new File(mDir.getPath() + File.separator + "d"), entity);
                } catch (IOException e) {
                    // A failed write is only logged; the stop goes on and the folder lacks "d".
                    e.printStackTrace();
                }

                mHandwritingView.saveToFile(new File(mDir.getPath() + File.separator + "i").getPath());

                stopRecord();
                isRecording = false;
                isFinish = true;
                invalidateOptionsMenu();
                mHandwritingView.setCanDraw(false);
                if (mRecordTimer != null) {
                    mRecordTimer.cancel();
                    mRecordTimer = null;
                }
                break;
            case R.id.action_delete:
                // Delete drops the new strokes and the folder but keeps mOldPoints, and the menu
                // goes back to start.
                isRecording = false;
                isFinish = false;
                mNewPoints.clear();
                mHandwritingView.clear();
                Utils.deleteDirectory(mDir);
                invalidateOptionsMenu();
                break;
            case R.id.action_post:
                // The zip sits beside the folder in the external cache, with the folder's name
                // plus ".zip".
                String zipFilePath = getExternalCacheDir() + File.separator + mDirName + ".zip";

                try {
                    ZipFile zipFile = new ZipFile(zipFilePath);
                    ZipParameters param = new ZipParameters();
                    param.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                    // Puts "d", "a" and "i" at the top of the zip rather than inside a folder
                    // named after mDirName; the last two arguments ask for no split archive.
                    param.setIncludeRootFolder(false);
                    zipFile.createZipFileFromFolder(mDir.getPath(), param, false, 0);
                    // The folder is deleted only after zipping succeeds.
                    Utils.deleteDirectory(mDir);
                } catch (Exception e) {
                    e.printStackTrace();
                    // While the folder is there, this zipping failed and the zip is missing or
                    // stale, so nothing is posted. A folder zipped by an earlier post is gone,
                    // and that zip is posted again.
                    if (mDir.exists()) {
                        Toast.makeText(this, getString(R.string.upload_error), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                // With no connected service the post does nothing and no dialog is shown.
                if (mUploadService != null) {
                    Map<String, String> params = new HashMap<>();
                    // Duration in ms, a title built from the user's nickname (empty when unset),
                    // and the id of the question being answered.
                    params.put("duration", "" + mDuration);
                    params.put("title", String.format(getString(R.string.new_question_title), mPref.getString(Constants.SharedPreference.PREF_NICKNAME, "")));
                    params.put("answerTo", "" + mQuestionId);

                    Map<String, String> header = new HashMap<>();
                    // The token is null when none is stored.
                    header.put("token", mPref.getString(Constants.SharedPreference.PREF_TOKEN, null));

                    ReqUploadEntity uploadEntity = new ReqUploadEntity();
                    uploadEntity.setUrl(Constants.URL.UPLOAD_QUESTION);
                    uploadEntity.setFileName(mDirName + ".zip");
                    uploadEntity.setFilePath(zipFilePath);
                    uploadEntity.setHeader(header);
                    uploadEntity.setParams(params);

                    mUploadService.uploadFile(uploadEntity, true);
                    // The dialog is not cancelable and stays up until onUpload reports STATUS_FINISH.
                    mProgressDlg.show();
                }

                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onHandleMessage(Message msg) {
        if (msg.what == MSG_RECORD_TIME) {
            // Shows the time since start, formatted by Utils.formatMillion.
            mTxtTime.setText(Utils.formatMillion(System.currentTimeMillis() - mStartTime));
        }
    }

    @Override
    public void onHandWrite(AbsShape shape, int eventType, float x, float y) {
        // Each event stores its style, position and the ms since the previous event, then moves
        // the tag forward; a start at 1000 with events at 1300 and 1750 gives delays of 300 and
        // 450.
        long time = System.currentTimeMillis();
        PointEntity pointEntity = new PointEntity();
        pointEntity.setColor(shape.getColor());
        pointEntity.setPenSize(shape.getPenWidth());
        pointEntity.setShape(shape.getShapeType());
        pointEntity.setEvent(eventType);
        pointEntity.setX(x);
        pointEntity.setY(y);
        pointEntity.setDelay((int) (time - mTimeTag));
        mNewPoints.add(pointEntity);
        mTimeTag = time;
    }

    private void startRecord(String filePath) {
        // MediaRecorder needs the source, then the output format, then the encoder, then the file,
        // before prepare and start; the order here follows that.
        mRecorder = new MediaRecorder();

        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
        mRecorder.setAudioSamplingRate(22050);
        mRecorder.setOutputFile(filePath);

        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            // A failed prepare or start leaves no recorder, so the answer goes on without sound
            // and stop has nothing to stop.
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void stopRecord() {
        // Clearing mRecorder makes a second call do nothing, as when onDestroy runs after stop.
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
    }
}
