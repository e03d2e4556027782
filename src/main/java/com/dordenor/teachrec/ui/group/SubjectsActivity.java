/*
 * Loads a group's subjects with GetSubjectsRequest into MyRecyclerViewAdapter and rebuilds that
 * list after a reply is sent and after NewVideoActivity or AnswerQuestionActivity returns
 * RESULT_OK. Taps on rows go through replyTo, which stores the reply target in mReplySubjectId and
 * mReplyToUserId; sendReply reads that target and clears it on success. A video resource is
 * resolved to a URL by GetVideoUrlRequest and opened in VideoPlayerActivity. A question resource
 * is downloaded through the bound DownloadService, unzipped into the external cache and opened in
 * AnswerQuestionActivity. The service connection, mQuestion and mProgressDlg tie openQuestion to
 * the later onDownload callbacks.
 */
package com.dordenor.teachrec.ui.group;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.http.entity.req.ReqIDEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqNewReplyEntity;
import com.dordenor.teachrec.net.http.entity.res.DownloadResultEntity;
import com.dordenor.teachrec.net.http.entity.res.ReplyEntity;
import com.dordenor.teachrec.net.http.entity.res.ResGetVideoUrlEntity;
import com.dordenor.teachrec.net.http.entity.res.ResReplyEntity;
import com.dordenor.teachrec.net.http.entity.res.ResSubjectListEntity;
import com.dordenor.teachrec.net.http.entity.res.SubjectEntity;
import com.dordenor.teachrec.net.http.request.GetSubjectsRequest;
import com.dordenor.teachrec.net.http.request.GetVideoUrlRequest;
import com.dordenor.teachrec.net.http.request.NewReplyRequest;
import com.dordenor.teachrec.ui.BaseActivity;
import com.dordenor.teachrec.ui.DownloadService;
import com.dordenor.teachrec.ui.video.VideoPlayerActivity;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The subjects of the group named by the "groupId" extra, each with its replies. A tap on a
 * subject or a reply picks whom the reply bar answers.
 */
public class SubjectsActivity extends BaseActivity implements GetSubjectsRequest.GetSubjectsCallback,
        DownloadService.DownloadCallback {

    /**
     * Request codes that onActivityResult uses to tell which child screen returned; either one
     * returning RESULT_OK triggers a reload.
     */
    private static final int REQ_NEW_VIDEO = 100;
    private static final int REQ_ANSWER = 101;

    /**
     * Taken from the "groupId" extra (0 if absent). It is sent with every subject load and passed
     * on to NewVideoActivity and AnswerQuestionActivity.
     */
    private long mGroupId;
    private MyRecyclerViewAdapter mAdapter;
    private EditText mEditReply;

    /**
     * The subject and the user the next reply goes to; a subject id of 0 means none was picked,
     * a user id of 0 answers the subject itself.
     */
    private long mReplySubjectId, mReplyToUserId;

    /**
     * Null until onServiceConnected runs and again after a disconnect, so openQuestion checks it
     * before downloading.
     */
    private DownloadService mDownloadService;
    /**
     * True from bindService until onDestroy unbinds, so unbindService is called at most once.
     */
    private boolean mIsBind;
    /**
     * The subject whose zip is downloading. It is set before the download starts because
     * onDownload needs its resId for the folder name and the extra.
     */
    private SubjectEntity mQuestion;
    /**
     * Created anew by each openQuestion; onDownload updates and dismisses the most recent one.
     */
    private ProgressDialog mProgressDlg;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadService = ((DownloadService.LocalBinder) service).getService();
            // From here on, the service's download reports reach onDownload; onDestroy sets the
            // listener back to null.
            mDownloadService.setHandlerMessageListener(SubjectsActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroupId = getIntent().getLongExtra("groupId", 0);

        setContentView(R.layout.activity_subjects);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null)
            mActionBar.setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new MyRecyclerViewAdapter();
        recyclerView.setAdapter(mAdapter);

        mEditReply = (EditText) findViewById(R.id.edit_reply);
        findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendReply();
            }
        });

        // Binding is asynchronous, so mDownloadService is still null when onCreate returns.
        bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
        // Set at bind time rather than on connect, so onDestroy unbinds even if the connection
        // never completed.
        mIsBind = true;

        getSubjects();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mIsBind) {
            // The listener is cleared before unbinding, so the service stops calling into the
            // destroyed activity.
            if (mDownloadService != null)
                mDownloadService.setHandlerMessageListener(null);
            unbindService(mConnection);
            mIsBind = false;
        }
    }

    /**
     * Posts the group id; the list arrives in onGetSubjectsResponse. Called on create, after a
     * reply succeeds and after a child screen returns RESULT_OK.
     */
    private void getSubjects() {
        ReqIDEntity reqIDEntity = new ReqIDEntity();
        reqIDEntity.setId(mGroupId);
        new GetSubjectsRequest(this, TAG).httpPost(reqIDEntity);
    }

    @Override
    public void onGetSubjectsResponse(ResSubjectListEntity res) {
        // A null response keeps the subjects already shown.
        if (res != null) {
            // setData replaces the whole list and turns a null list into an empty one.
            mAdapter.setData(res.getList());
        }
    }

    /**
     * Stores the reply target and puts the chosen name into the hint. For example, tapping a reply
     * by user 42 under subject 7 sets the target to subject 7 and user 42, while tapping subject 7
     * itself sets user 0.
     */
    private void replyTo(long subjectId, long toUserId, String userName) {
        mReplySubjectId = subjectId;
        mReplyToUserId = toUserId;
        mEditReply.setHint(String.format(getString(R.string.subject_reply_to), userName));
        mEditReply.requestFocus();
    }

    private void sendReply() {
        String content = mEditReply.getText().toString();
        // With no subject picked or no text typed, nothing is sent and no message is shown.
        if (mReplySubjectId == 0 || TextUtils.isEmpty(content))
            return;

        ReqNewReplyEntity entity = new ReqNewReplyEntity();
        entity.setSubjectId(mReplySubjectId);
        entity.setToUserId(mReplyToUserId);
        entity.setContent(content);
        // The callback is anonymous, so the activity does not need to implement NewReplyCallback.
        // On success it clears the target and the field and reloads the list to show the new
        // reply.
        new NewReplyRequest(new NewReplyRequest.NewReplyCallback() {
            @Override
            public void onNewReplyResponse(ResReplyEntity res) {
                // On failure the text stays, so it can be sent again.
                if (res != null) {
                    mReplySubjectId = 0;
                    mReplyToUserId = 0;
                    mEditReply.setText("");
                    mEditReply.setHint(R.string.subject_reply_hint);
                    getSubjects();
                }
            }
        }, TAG).httpPost(entity);
    }

    /**
     * Asks the server for the URL of the video id. The player opens only when both the response
     * and its URL are non-null; otherwise the tap has no visible effect.
     */
    private void playVideo(long videoId) {
        ReqIDEntity reqIDEntity = new ReqIDEntity();
        reqIDEntity.setId(videoId);
        new GetVideoUrlRequest(new GetVideoUrlRequest.GetVideoUrlCallback() {
            @Override
            public void onGetVideoUrlResponse(ResGetVideoUrlEntity res) {
                if (res != null && res.getUrl() != null) {
                    Intent intent = new Intent(SubjectsActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("url", res.getUrl());
                    startActivity(intent);
                }
            }
        }, TAG).httpPost(reqIDEntity);
    }

    /**
     * Downloads the question's zip; onDownload unzips it and opens AnswerQuestionActivity.
     */
    private void openQuestion(SubjectEntity entity) {
        // A tap made before the service has connected is ignored.
        if (mDownloadService == null)
            return;

        mQuestion = entity;
        mProgressDlg = new ProgressDialog(this);
        mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog's range is 0 to 100, matching the percentages that onDownload passes to
        // setProgress.
        mProgressDlg.setMax(100);
        mProgressDlg.setTitle(getString(R.string.please_wait));
        // Because the dialog cannot be cancelled, it blocks the list until onDownload dismisses
        // it, so mQuestion cannot be replaced in the middle of a download.
        mProgressDlg.setCancelable(false);
        mProgressDlg.show();
        mDownloadService.downloadFile(entity.getResUrl());
    }

    /**
     * The service calls this repeatedly during one download, and the checks run in order: error,
     * progress, finished. For example, result code 0 with STATUS_DOWNLOADING and percent 40 moves
     * the bar to 40 and returns.
     */
    @Override
    public void onDownload(DownloadResultEntity res) {
        // A nonzero result code is a failure: the dialog closes and the service's message is
        // shown.
        if (res.getResultCode() != 0) {
            mProgressDlg.dismiss();
            Toast.makeText(this, res.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (res.getStatus() == DownloadService.STATUS_DOWNLOADING) {
            mProgressDlg.setProgress(res.getPercent());
            return;
        }
        // Any status other than downloading, with result code 0, is treated as a finished
        // download.
        mProgressDlg.dismiss();

        // One folder per question under the external cache. For example, resId 12 gives
        // question_12, so reopening the same question extracts into the same folder.
        File dir = new File(getExternalCacheDir(), "question_" + mQuestion.getResId());
        try {
            // If extraction fails, a toast is shown and AnswerQuestionActivity is not opened.
            new ZipFile(res.getFilePath()).extractAll(dir.getPath());
        } catch (ZipException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.subject_open_question_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, AnswerQuestionActivity.class);
        intent.putExtra("path", dir.getPath());
        intent.putExtra("id", mQuestion.getResId());
        intent.putExtra("groupId", mGroupId);
        // Started for a result, so a RESULT_OK from the answer screen reloads the list.
        startActivityForResult(intent, REQ_ANSWER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_subjects, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_share_video:
                Intent intent = new Intent(this, NewVideoActivity.class);
                intent.putExtra("groupId", mGroupId);
                // NewVideoActivity gets the group id; its RESULT_OK reloads the list through
                // REQ_NEW_VIDEO.
                startActivityForResult(intent, REQ_NEW_VIDEO);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A shared video or a sent answer adds a subject, so the list is loaded again.
        if ((requestCode == REQ_NEW_VIDEO || requestCode == REQ_ANSWER) && resultCode == RESULT_OK) {
            getSubjects();
        }
    }

    /**
     * Each row shows one subject with its author, age, text, an optional resource button and its
     * replies. Rows are recycled, so every bind sets all of these again.
     */
    public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        /**
         * Starts empty, so the list shows zero rows until the first response arrives.
         */
        private List<SubjectEntity> mValues = new ArrayList<>();

        public void setData(List<SubjectEntity> list) {
            mValues = list == null ? new ArrayList<SubjectEntity>() : list;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_item_subject, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Final so the click listeners created below capture this row's subject.
            final SubjectEntity entity = mValues.get(position);

            viewHolder.author.setText(entity.getFromUserName());
            viewHolder.postTime.setText(Utils.dayToNow(entity.getCreateTime()));
            viewHolder.content.setText(entity.getContent());
            // A tap on the subject body answers its author directly, so the user id is 0.
            viewHolder.subjectView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    replyTo(entity.getId(), 0, entity.getFromUserName());
                }
            });

            // Views are recycled, so each branch sets the button's visibility. The default branch
            // hides the button, so a row without a resource does not keep a previous row's button.
            switch (entity.getResType()) {
                case Constants.ResType.RES_TYPE_VIDEO:
                    viewHolder.resButton.setVisibility(View.VISIBLE);
                    viewHolder.resButton.setText(R.string.subject_play_video);
                    viewHolder.resButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            playVideo(entity.getResId());
                        }
                    });
                    break;
                case Constants.ResType.RES_TYPE_QUESTION:
                    viewHolder.resButton.setVisibility(View.VISIBLE);
                    viewHolder.resButton.setText(R.string.subject_answer_question);
                    viewHolder.resButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openQuestion(entity);
                        }
                    });
                    break;
                default:
                    viewHolder.resButton.setVisibility(View.GONE);
                    break;
            }

            // Null replies become an empty list, so ReplyView always receives a list.
            viewHolder.replyView.setReplies(entity.getReplies() == null
                    ? new ArrayList<ReplyEntity>() : entity.getReplies());
            // A tap on a reply answers that reply's user under this row's subject.
            viewHolder.replyView.setOnReplyListener(new ReplyView.OnReplyListener() {
                @Override
                public void onReplyToUser(View itemView, long userId, String userName) {
                    replyTo(entity.getId(), userId, userName);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private View subjectView;
            private TextView author, postTime, content;
            private Button resButton;
            private ReplyView replyView;

            /**
             * Looks up the child views once per inflated row; onBindViewHolder only fills them in.
             */
            public ViewHolder(View view) {
                super(view);
                subjectView = view.findViewById(R.id.subject_view);
                author = (TextView) view.findViewById(R.id.subject_author);
                postTime = (TextView) view.findViewById(R.id.subject_time);
                content = (TextView) view.findViewById(R.id.subject_content);
                resButton = (Button) view.findViewById(R.id.subject_res_button);
                replyView = (ReplyView) view.findViewById(R.id.reply_view);
            }
        }
    }
}
