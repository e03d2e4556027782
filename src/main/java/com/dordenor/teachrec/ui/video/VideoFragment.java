/*
 * Shows the server's video list in a RecyclerView inside a pull-to-refresh layout, and collapses
 * or expands the hosting LauncherActivity's toolbar as the list scrolls. The first load is posted
 * from onCreateView, and later loads come from pull-to-refresh or refreshData. Every load goes
 * through getVideos, whose results arrive at onVideoListResponse or onVideoListError; those fill
 * the adapter, set the empty view and stop the spinner. Tapping an item fetches its play URL and
 * opens the player. A long press offers sharing to a group (a SelectGroupActivity round trip under
 * request code 102, then NewSubjectRequest) or deletion after a confirmation. Every request
 * carries TAG, so onDestroyView can cancel them all together.
 */
package com.dordenor.teachrec.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.HttpContext;
import com.dordenor.teachrec.net.http.entity.req.ReqIDEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqNewSubjectEntity;
import com.dordenor.teachrec.net.http.entity.res.ResGetVideoUrlEntity;
import com.dordenor.teachrec.net.http.entity.res.ResVideoListEntity;
import com.dordenor.teachrec.net.http.entity.res.VideoEntity;
import com.dordenor.teachrec.net.http.request.DelVideoRequest;
import com.dordenor.teachrec.net.http.request.GetVideoUrlRequest;
import com.dordenor.teachrec.net.http.request.GetVideosRequest;
import com.dordenor.teachrec.net.http.request.NewSubjectRequest;
import com.dordenor.teachrec.ui.BaseFragment;
import com.dordenor.teachrec.ui.LauncherActivity;
import com.dordenor.teachrec.ui.LoginActivity;
import com.dordenor.teachrec.ui.common.MyRecyclerScroll;
import com.dordenor.teachrec.ui.group.SelectGroupActivity;
import com.dordenor.teachrec.comm.Constants;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment implements GetVideosRequest.VideoListCallback {

    /**
     * Both sizes are in dp and are multiplied by the display density in onCreateView to get pixel
     * offsets for the refresh indicator.
     */
    private static final int DEFAULT_CIRCLE_TARGET = 64;
    private static final int CIRCLE_DIAMETER       = 40;

    /**
     * Tags every request this fragment sends so onDestroyView can cancel them together; it is the
     * runtime class name.
     */
    private final String         TAG                = getClass().getName();
    private       TextView       mEmptyView;
    private       RecyclerView   mRecyclerView;
    private       MyRecyclerScroll mScrollListener;
    private       SwipeRefreshLayout mSwipeRefreshLayout;
    private       MyRecyclerViewAdapter mAdapter;

    private LauncherActivity mActivity;
    private SharedPreferences mPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means the fragment only works inside LauncherActivity, which it needs for
        // toolbar expand/collapse and for starting the login screen.
        mActivity = (LauncherActivity) getActivity();
        mPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video, container, false);
        int toolbarHeight = Utils.getToolbarHeight(mActivity);
        int tabHeight = Utils.getTabsHeight(mActivity);
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // show and hide are forwarded to the activity, so scrolling this list drives the shared
        // toolbar.
        mScrollListener = new MyRecyclerScroll() {
            @Override
            public void show() {
                mActivity.expandToolbar();
            }

            @Override
            public void hide() {
                mActivity.collapseToolbar();
            }
        };

        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // The top padding grows by the toolbar height plus the tab height, so the first item
        // starts below the bars that overlay the list.
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), toolbarHeight + tabHeight + mRecyclerView.getPaddingTop(),
                mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new MyRecyclerViewAdapter(mActivity);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(mScrollListener);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Set the color scheme of the SwipeRefreshLayout
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary_color);
        // Place the refresh indicator below the toolbar and tabs
        int offset = toolbarHeight + tabHeight - (int) (CIRCLE_DIAMETER * metrics.density);
        // With density 2.0 and toolbar plus tabs of 200 px, offset = 200 - 80 = 120. The indicator
        // then starts at 120 px and pulls down to 128 + 120 = 248 px.
        mSwipeRefreshLayout.setProgressViewOffset(false, offset, (int) (DEFAULT_CIRCLE_TARGET * metrics.density) + offset);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getVideos();
            }
        });

        // Posting delays setRefreshing(true) and the first load until after this view is attached,
        // so the spinner is visible while the list loads.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                getVideos();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_video, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = true;
        switch (item.getItemId()) {
            case R.id.action_video_upload:
                // Opens the upload screen without asking for a result, so the list is not reloaded
                // when it closes.
                startActivity(new Intent(mActivity, VideoManagerActivity.class));
                break;
            default:
                isSelected = super.onOptionsItemSelected(item);
        }
        return isSelected;
    }

    /**
     * Each call sends a new request and does not check whether one is already pending. The reply
     * comes back through this fragment's VideoListCallback methods.
     */
    private void getVideos() {
        GetVideosRequest req = new GetVideosRequest(this, TAG);
        req.httpPost();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 102 matches the long-press menu's startActivityForResult. That call is made on the
        // fragment, so its result arrives here rather than at the activity.
        switch (requestCode) {
            // group selected for sharing
            case 102:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    shareVideo(data);
                }
                break;
        }
    }

    public void shareVideo(Intent data) {
        // Both ids come from the result intent and default to 0 when missing. The post text is
        // shared_a_video formatted with the saved nickname, which is empty if no nickname is
        // stored. Only the success response shows a toast.
        long groupId = data.getLongExtra("groupId", 0);
        long resId = data.getLongExtra("resId", 0);
        ReqNewSubjectEntity entity = new ReqNewSubjectEntity();
        entity.setClientType(Constants.CLIENT_TYPE);
        entity.setGroupId(groupId);
        entity.setContent(String.format(getString(R.string.shared_a_video), mPref.getString(Constants.SharedPreference.PREF_NICKNAME, "")));
        entity.setResId(resId);
        entity.setResType(Constants.ResType.RES_TYPE_VIDEO);
        new NewSubjectRequest(new NewSubjectRequest.NewSubjectCallback() {
            @Override
            public void onNewSubjectResponse(ResultEntity res) {
                Toast.makeText(mActivity, getString(R.string.video_shared_successful),
                        Toast.LENGTH_LONG).show();
            }
        }, TAG).httpPost(entity);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops pending requests tagged TAG so their callbacks do not reach views that are already
        // destroyed.
        HttpContext.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    public void refreshData() {
        // Does the same as pull-to-refresh, except that it turns the spinner on itself.
        mSwipeRefreshLayout.setRefreshing(true);
        getVideos();
    }

    @Override
    public void onVideoListResponse(ResVideoListEntity res) {
        // A null response leaves the list and the empty view as they were and only stops the
        // spinner. A null or empty list clears the adapter and shows no_video_available.
        if (res != null) {
            mAdapter.setData(res.getList());
            if (res.getList() != null && !res.getList().isEmpty()) {
                mEmptyView.setVisibility(View.INVISIBLE);
            } else {
                mEmptyView.setVisibility(View.VISIBLE);
                mEmptyView.setText(R.string.no_video_available);
            }
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onVideoListError(int errCode, String msg) {
        // not logged in: show a clickable login link
        if (errCode == 2) {
            String login = getString(R.string.login);
            String finalString = getString(R.string.not_login_tip, login);

            SpannableString spannableString = new SpannableString(finalString);
            // lastIndexOf locates the inserted login word, so only that range, start to start +
            // length, becomes clickable.
            int start = finalString.lastIndexOf(login);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // This is started from the activity, not the fragment, so REQ_LOGIN comes
                    // back to the activity's onActivityResult.
                    mActivity.startActivityForResult(new Intent(mActivity, LoginActivity.class).putExtra("reLogin", true),
                            LauncherActivity.REQ_LOGIN);
                }

                @Override
                public void updateDrawState(TextPaint textPaint) {
                    super.updateDrawState(textPaint);
                    // Draws the link in the accent colour with no underline.
                    textPaint.setColor(getResources().getColor(R.color.primary_color_accent));
                    textPaint.setUnderlineText(false);
                }

            }, start, start + login.length(), 0);

            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            mEmptyView.setMovementMethod(LinkMovementMethod.getInstance());
            mEmptyView.setText(spannableString);
        } else {
            // Any error code other than 2 shows connect_err; in both branches the list is then
            // emptied and the spinner stopped.
            mEmptyView.setText(R.string.connect_err);
        }
        mAdapter.setData(null);
        mEmptyView.setVisibility(View.VISIBLE);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before onCreateView, when the view fields are still null. On hide,
        // the listener is detached, the list is scrolled to the top and the listener's state is
        // reset, so the toolbar logic starts fresh when the tab is shown again.
        if (mRecyclerView != null) {
            if (!isVisibleToUser) {
                mRecyclerView.removeOnScrollListener(mScrollListener);
                mRecyclerView.scrollToPosition(0);
                mScrollListener.reset();
            } else {
                // onCreateView may have added it already: it is never added twice.
                mRecyclerView.removeOnScrollListener(mScrollListener);
                mRecyclerView.addOnScrollListener(mScrollListener);
            }
        }
    }

    private void delVideo(long videoId) {
        // OK is a neutral button that sends DelVideoRequest; Cancel does nothing. A non-null
        // delete response reloads the whole list instead of removing just the one row.
        new AlertDialog.Builder(mActivity)
                .setMessage(getString(R.string.delete_confirm))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReqIDEntity reqEntity = new ReqIDEntity();
                        reqEntity.setId(videoId);

                        new DelVideoRequest(new DelVideoRequest.DelVideoCallback() {

                            @Override
                            public void onDelVideoResponse(ResultEntity res) {
                                if (res != null) {
                                    getVideos();
                                }
                            }
                        }, TAG).httpPost(reqEntity);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Holds the rows shown by the list. setData replaces them and addData appends to them.
     */
    public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private List<VideoEntity> mValues = new ArrayList<>();

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View      itemView;
            private      ImageView previewImg;
            private      TextView  title;
            private      TextView  summary;
            private      TextView  viewCount;
            private      TextView  author;

            public ViewHolder(View view) {
                super(view);
                itemView = view;
                previewImg = (ImageView) view.findViewById(R.id.preview_img);
                title = (TextView) view.findViewById(R.id.title);
                summary = (TextView) view.findViewById(R.id.summary);
                viewCount = (TextView) view.findViewById(R.id.view_count);
                author = (TextView) view.findViewById(R.id.author);
            }
        }

        public MyRecyclerViewAdapter(Context context) {
            // Resolves selectableItemBackground from the context's theme and keeps its resource id
            // in mBackground.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
        }

        public void setData(List<VideoEntity> list) {
            // The given list is kept, not copied, so a later addData appends into the caller's
            // list. Null becomes an empty list, so getItemCount and getValueAt always have a list
            // to read.
            mValues = list == null ? new ArrayList<VideoEntity>() : list;
            notifyDataSetChanged();
        }

        public void addData(List<VideoEntity> items) {
            if (items != null) {
                // The range starts at the old count: with 5 rows, adding 3 calls
                // notifyItemRangeInserted(5, 3). Null input is ignored.
                int position = getItemCount();
                mValues.addAll(items);
                notifyItemRangeInserted(position, items.size());
            }
        }

        public VideoEntity getValueAt(int position) {
            return mValues.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.view_item_video, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // The listeners are reattached on every bind, so a recycled holder captures the entity
            // now at this position, not the one it showed before.
            final VideoEntity entity = mValues.get(position);
            Context context = viewHolder.itemView.getContext();

            Glide.with(context).load(entity.getPreviewImg())
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_image).into(viewHolder.previewImg);
            viewHolder.title.setText(entity.getTitle());
            viewHolder.author.setText(entity.getUserName());
            // Filled from createTime passed through Utils.dayToNow and from the view count.
            viewHolder.viewCount.setText(String.format(getString(R.string.view_count),
                    Utils.dayToNow(entity.getCreateTime()), entity.getViewCount()));
            viewHolder.summary.setText(Utils.formatMillion(entity.getDuration()));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReqIDEntity reqIDEntity = new ReqIDEntity();
                    reqIDEntity.setId(entity.getId());

                    // Each tap asks the server for the play URL. The player opens only when the
                    // response and its URL are both non-null; otherwise the tap does nothing.
                    new GetVideoUrlRequest(new GetVideoUrlRequest.GetVideoUrlCallback() {
                        @Override
                        public void onGetVideoUrlResponse(ResGetVideoUrlEntity res) {
                            if (res != null && res.getUrl() != null) {
                                Intent intent = new Intent(mActivity, VideoPlayerActivity.class);
                                intent.putExtra("url", res.getUrl());
                                startActivity(intent);
                            }
                        }
                    }, TAG).httpPost(reqIDEntity);
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new AlertDialog.Builder(mActivity)
                            .setItems(new String[]{getString(R.string.share_to_group), getString(R.string.delete)},
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                // share to group
                                                case 0:
                                                    Intent intent = new Intent(mActivity, SelectGroupActivity.class);
                                                    intent.putExtra("resId", entity.getId());
                                                    // shareVideo later reads both groupId and resId from
                                                    // the result intent, not from this entity.
                                                    startActivityForResult(intent, 102);
                                                    break;

                                                // delete
                                                case 1:
                                                    delVideo(entity.getId());
                                                    break;
                                            }
                                        }
                                    }).setCancelable(true).show();
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }
}
