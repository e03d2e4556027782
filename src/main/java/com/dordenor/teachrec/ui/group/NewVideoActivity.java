/*
 * Shows a pull-to-refresh list of videos and, when the user taps one, posts a new subject to a
 * group that links that video, then closes with RESULT_OK. onCreate sets up the toolbar, the
 * RecyclerView with its inner adapter, and the SwipeRefreshLayout, then starts the first fetch.
 * GetVideosRequest reports back through this activity's VideoListCallback methods, which fill the
 * adapter and stop the spinner. Each row's click handler calls shareVideo. shareVideo reads
 * mGroupId, taken from the "groupId" extra, and the nickname stored in mPref.
 */
package com.dordenor.teachrec.ui.group;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqNewSubjectEntity;
import com.dordenor.teachrec.net.http.entity.res.ResVideoListEntity;
import com.dordenor.teachrec.net.http.entity.res.VideoEntity;
import com.dordenor.teachrec.net.http.request.GetVideosRequest;
import com.dordenor.teachrec.net.http.request.NewSubjectRequest;
import com.dordenor.teachrec.ui.BaseActivity;
import com.dordenor.teachrec.ui.MainApplication;
import com.dordenor.teachrec.comm.Constants;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class NewVideoActivity extends BaseActivity implements GetVideosRequest.VideoListCallback {

    /**
     * Passed as the tag to every request this activity creates, in both getVideos and shareVideo.
     */
    private final String TAG = getClass().getName();

    private MyRecyclerViewAdapter mAdapter;
    /**
     * Group that a shared video is posted to; it is 0 when the starting intent has no "groupId"
     * extra.
     */
    private long mGroupId;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLongExtra falls back to 0 when the caller omits the extra, and shareVideo then sends
        // 0 as the group id.
        mGroupId = getIntent().getLongExtra("groupId", 0);

        setContentView(R.layout.activity_video);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new MyRecyclerViewAdapter(this);

        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary_color);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getVideos();
            }
        });

        // The spinner is switched on through a posted Runnable, so it runs once the view is
        // attached rather than inside onCreate. The fetch below starts straight away and does not
        // wait for it.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });
        getVideos();
    }

    /**
     * Each call builds a new request with this activity as its callback. If a swipe refresh
     * overlaps the first load, both responses arrive, and whichever comes last sets the rows.
     */
    private void getVideos() {
        GetVideosRequest getVideosRequest = new GetVideosRequest(this, TAG);
        getVideosRequest.httpPost();
    }

    /**
     * The rows are replaced only when both the response and its list are non-null, so a null keeps
     * the old rows. The spinner is stopped in every case.
     */
    @Override
    public void onVideoListResponse(ResVideoListEntity res) {
        if (res != null && res.getList() != null) {
            mAdapter.setData(res.getList());
            mAdapter.notifyDataSetChanged();
        }

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onVideoListError(int errCode, String msg) {
        mSwipeRefreshLayout.setRefreshing(false);
        Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the new-subject body: the content is the shared_a_video text filled with the stored
     * nickname ("" if none is set), plus this video's id as a video-type resource. A successful
     * response sets RESULT_OK and finishes, which tells the caller that a post was made.
     */
    private void shareVideo(long videoId) {
        ReqNewSubjectEntity entity = new ReqNewSubjectEntity();
        entity.setClientType(Constants.CLIENT_TYPE);
        entity.setGroupId(mGroupId);

        entity.setContent(String.format(getString(R.string.shared_a_video), mPref.getString(Constants.SharedPreference.PREF_NICKNAME, "")));
        entity.setResId(videoId);
        entity.setResType(Constants.ResType.RES_TYPE_VIDEO);

        NewSubjectRequest newSubjectRequest = new NewSubjectRequest(new NewSubjectRequest.NewSubjectCallback() {
            @Override
            public void onNewSubjectResponse(ResultEntity res) {
                setResult(RESULT_OK);
                finish();
            }
        }, TAG);

        newSubjectRequest.httpPost(entity);
    }

    /**
     * The Up arrow finishes without calling setResult, so the caller receives the default canceled
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        private int mBackground;
        private List<VideoEntity> mValues = new ArrayList<>();
        private final TypedValue mTypedValue = new TypedValue();

        public MyRecyclerViewAdapter(Context context) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
        }

        /**
         * A null argument keeps the current list. Otherwise the adapter uses the given list object
         * itself, so later changes made through it show in the adapter.
         */
        public void setData(List<VideoEntity> items) {
            mValues = items == null ? mValues : items;
            notifyDataSetChanged();
        }

        /**
         * Appends to the end and reports the inserted range starting at the old count. For
         * example, with 5 rows and 3 new items, it reports an insert at position 5 with a count of
         * 3, which covers rows 5 to 7.
         */
        public void addData(List<VideoEntity> items) {
            int position = getItemCount();
            mValues.addAll(items);
            notifyItemRangeInserted(position, items.size());
        }

        public VideoEntity getValueAt(int position) {
            return mValues.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_item_video, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Fills a recycled row from the entity at this position. Glide shows a placeholder until
         * the preview image loads. The click listener captures this row's entity, so a tap shares
         * exactly this video's id.
         */
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {
            final VideoEntity entity = mValues.get(position);
            Context context = viewHolder.itemView.getContext();

            Glide.with(context)
                    .load(entity.getPreviewImg())
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_image)
                    .into(viewHolder.previewImg);

            viewHolder.title.setText(entity.getTitle());

            viewHolder.author.setText(entity.getUserName());
            // The arguments go in this order: the age text from Utils.dayToNow first, then the
            // view count. The placeholders in R.string.view_count must match that order.
            viewHolder.viewCount.setText(String.format(getString(R.string.view_count),
                    Utils.dayToNow(entity.getCreateTime()), entity.getViewCount()));
            viewHolder.summary.setText(Utils.formatMillion(entity.getDuration()));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareVideo(entity.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Looks up the row's child views once, when the row is inflated, so binding a recycled row
         * needs no further findViewById calls. The public itemView field holds the same view that
         * is passed to the superclass.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public final View itemView;

            private ImageView previewImg;
            private TextView title, summary, viewCount, author;

            public ViewHolder(final View view) {
                super(view);
                this.itemView = view;

                previewImg = (ImageView) view.findViewById(R.id.preview_img);
                title = (TextView) view.findViewById(R.id.title);
                summary = (TextView) view.findViewById(R.id.summary);
                viewCount = (TextView) view.findViewById(R.id.view_count);
                author = (TextView) view.findViewById(R.id.author);
            }
        }
    }
}
