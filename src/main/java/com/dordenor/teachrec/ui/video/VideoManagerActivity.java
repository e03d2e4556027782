/*
 * Lists the signed-in user's recorded videos from the local database, and a long press on a row
 * lets the user rename, upload or delete that video. The activity starts the upload service and
 * binds to it, holding the service reference only while connected. Each upload gives the service a
 * listener tied to that video, which draws progress into the video's visible row or saves the
 * uploaded state once the upload finishes. A rename opens a second screen and reloads the list
 * only when that screen returns OK, while a delete reloads the list at once.
 */
package com.dordenor.teachrec.ui.video;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.data.DatabaseOper;
import com.dordenor.teachrec.data.Video;
import com.dordenor.teachrec.net.http.entity.req.ReqUploadEntity;
import com.dordenor.teachrec.net.http.entity.res.ResUploadResultEntity;
import com.dordenor.teachrec.ui.BaseActivity;
import com.dordenor.teachrec.ui.MainApplication;
import com.dordenor.teachrec.ui.UploadService;
import com.dordenor.teachrec.ui.common.CircleProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoManagerActivity extends BaseActivity {
    /**
     * Request code checked in onActivityResult; only a RESULT_OK reply to it reloads the list.
     */
    public static final int REQ_MOD_TITLE = 100;
    private ListView mListView;
    private MyAdapter mAdapter;
    /**
     * Set by mConnection when the binding completes and cleared on disconnect; while it is null,
     * uploadVideo only shows the row's status label and sends nothing.
     */
    private UploadService mUploadService;
    /**
     * Read once when the activity object is built, so the application instance must already exist
     * by then.
     */
    private DatabaseOper dataOper = MainApplication.getInstance().getDataOper();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_manager);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mListView = findViewById(R.id.list);
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        // Returning true consumes the long press, so no ordinary item click follows it.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, long id) {
                // Captured before the dialog opens; the choice indices 0, 1 and 2 follow the order
                // of the string array below.
                final Video item = (Video) mAdapter.getItem(position);
                new AlertDialog.Builder(VideoManagerActivity.this).setItems(
                        new String[]{getString(R.string.modify_title),
                                getString(R.string.upload),
                                getString(R.string.delete)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                switch (which) {
                                    case 0:{
                                        // The rename screen receives the current title and the
                                        // database id under the keys "title" and "id".
                                        Intent intent = new Intent(VideoManagerActivity.this, ModVideoTitleActivity.class);
                                        intent.putExtra("title", item.getTitle());
                                        intent.putExtra("id", item.getId());
                                        startActivityForResult(intent, REQ_MOD_TITLE);
                                    }
                                    break;
                                    case 1: {
                                        // The parent's adapter is this MyAdapter, so this is the
                                        // pressed video; the pressed row view is passed along so
                                        // its status label can be shown at once.
                                        Video video = (Video) parent.getAdapter().getItem(position);
                                        uploadVideo(video, view);

                                    }
                                    break;
                                    case 2:
                                        // After removing by id, the whole list is reloaded so
                                        // adapter positions match the database again.
                                        dataOper.deleteVideo(item.getId());
                                        initData();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).setCancelable(true).show();
                return true;
            }
        });
        // Starting the service as well as binding keeps it running after this screen unbinds, so
        // an upload in progress is not tied to the binding alone.
        Intent intent = new Intent(this, UploadService.class);
        startService(intent);
        doBindService();
        initData();
    }

    /**
     * The file is expected in the app's external cache directory under the video's file name, and
     * the saved token (null if none is stored) is sent as the "token" header.
     */
    private void uploadVideo(final Video video, View view) {
        view.findViewById(R.id.status).setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        // Concatenating with an empty string turns the numeric split position into its decimal
        // text, since params holds only strings.
        params.put("splitPos", video.getSplitPos() + "");
        params.put("title", video.getTitle());
        Map<String, String> header = new HashMap<>();
        header.put("token",mPref.getString(Constants.SharedPreference.PREF_TOKEN,null));
        if (mUploadService != null) {

            ReqUploadEntity uploadEntity = new ReqUploadEntity();
            uploadEntity.setUrl(Constants.URL.UPLOAD_VIDEO);
            uploadEntity.setFileName(video.getFileName());
            uploadEntity.setFilePath(getExternalCacheDir() + File.separator + video.getFileName());
            uploadEntity.setHeader(header);
            uploadEntity.setParams(params);
            // The callback holds this Video instance; the service keeps it for this upload alone.
            mUploadService.setHandlerMessageListener(new UploadService.UploadCallback() {
                @Override
                public void onUpload(ResUploadResultEntity msg) {
                    // A result code of 0 means the report is usable; any other code only shows the
                    // service's message in a long toast.
                    if (msg.getResultCode() == 0) {
                        // State 3 is shown as the uploaded label by getVideoState and is saved
                        // to the database.
                        if (msg.getStatus() == UploadService.STATUS_FINISH) {
                            video.setState(3);
                            dataOper.updateVideo(video);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // Rows are reused while the list scrolls, so the views are those of
                            // the row that shows this video now, if one does.
                            View row = mListView.getChildAt(mAdapter.mList.indexOf(video) - mListView.getFirstVisiblePosition());
                            if (row == null) {
                                return;
                            }
                            View status = row.findViewById(R.id.status);
                            CircleProgressView progress = (CircleProgressView) row.findViewById(R.id.circle_progress);
                            // At 0 and 100 percent the text label is shown in place of the ring,
                            // so the ring appears only while a transfer is part-way through.
                            if (msg.getPercent() == 0 || msg.getPercent() == 100) {
                                status.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.INVISIBLE);
                            } else {
                                status.setVisibility(View.INVISIBLE);
                                progress.setVisibility(View.VISIBLE);
                            }
                            progress.setProgress(msg.getPercent());
                        }
                    } else {
                        Toast.makeText(VideoManagerActivity.this, msg.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            mUploadService.uploadFile(uploadEntity, false);
        }
    }

    private void initData() {
        // Falls back to user id -1 when no id has been saved.
        List<Video> videos = dataOper.getVideoByUserId(mPref.getLong(Constants.SharedPreference.PREF_USER_ID, -1));
        mAdapter.setData(videos);
        mAdapter.notifyDataSetChanged();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        int id = item.getItemId();

        switch (id) {
            //返回键
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Maps the stored state codes 0 to 3 to their labels; any other code is shown with the same
     * label as 0.
     */
    private String getVideoState(int state) {
        String format = "";
        switch (state) {
            case 0:
                format = getString(R.string.video_status_new);
                break;
            case 1:
                format = getString(R.string.video_status_not_saved);
                break;
            case 2:
                format = getString(R.string.video_status_saved);
                break;
            case 3:
                format = getString(R.string.video_status_upload);
                break;
            default:
                format = getString(R.string.video_status_new);
        }
        return format;
    }

    /**
     * Adapts the current video list to rows, and mList is also searched by the upload listener to
     * find a video's row.
     */
    private class MyAdapter extends BaseAdapter {

        /**
         * Starts empty so getCount returns 0 until initData supplies the database list.
         */
        private List<Video> mList = new ArrayList<>();

        public void setData(List<Video> list) {
            // Keeps the caller's list itself, so indexOf in the upload listener searches the same
            // objects the rows were built from.
            this.mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position stands in as the item id, not the video's database id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Video entity = (Video) getItem(position);
            View vg;
            ViewHolder viewHolder = null;
            // A new row is inflated only when nothing can be reused; its three text views are
            // cached in a ViewHolder tag so reused rows skip those lookups.
            if (convertView == null) {
                vg = getLayoutInflater().inflate(R.layout.view_item_local_video, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) vg.findViewById(R.id.title);
                viewHolder.subTitle = (TextView) vg.findViewById(R.id.subtitle);
                viewHolder.status = (TextView) vg.findViewById(R.id.status);

                vg.setTag(viewHolder);

            } else {
                vg = convertView;
                viewHolder = (ViewHolder) vg.getTag();
            }
            viewHolder.title.setText(entity.getTitle());
            // The subtitle joins the time since creation and the size formatted by the platform's
            // file size formatter, separated by a middle dot.
            viewHolder.subTitle.setText(Utils.dayToNow(new Date(entity.getCreateTime())) +
                    " · " + Formatter.formatFileSize(parent.getContext(), entity.getSize()));
            viewHolder.status.setText(getVideoState(entity.getState()));
            // A reused row may still show another video's upload ring; the next progress report
            // of this row's own upload brings its ring back.
            viewHolder.status.setVisibility(View.VISIBLE);
            vg.findViewById(R.id.circle_progress).setVisibility(View.INVISIBLE);

            return vg;
        }

        /**
         * Holds only the three text views; the progress ring is looked up on each bind.
         */
        class ViewHolder {
            private TextView title;
            private TextView subTitle;
            private TextView status;
        }
    }

    void doBindService() {
        // mIsBind is set as soon as the bind request is made, before onServiceConnected runs, so
        // doUnbindService will unbind even if the connection never completed.
        bindService(new Intent(this, UploadService.class), mConnection, BIND_AUTO_CREATE);
        mIsBind = true;
    }

    void doUnbindService() {
        // Calling unbindService for a connection that is not bound throws
        // IllegalArgumentException, so the flag keeps this to one call per bind.
        if (mIsBind) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBind = false;
        }
    }
    private boolean mIsBind;
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast works only because the service returns its LocalBinder from the same
            // process.
            mUploadService = ((UploadService.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process is lost unexpectedly; later uploads are skipped
            // until it reconnects.
            mUploadService = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled rename leaves the list as it is.
        if (requestCode == REQ_MOD_TITLE && resultCode == RESULT_OK) {
            initData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service outlives this screen, so it must not keep this screen's listener.
        if (mUploadService != null) {
            mUploadService.setHandlerMessageListener(null);
        }
        doUnbindService();
    }
}
