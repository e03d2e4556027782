/*
 * Shows a pull-to-refresh list of groups under the host activity's toolbar and tab strip, and
 * opens the per-group actions. Every load goes through getGroups, which posts a GetGroupsRequest
 * with this fragment as its callback. onGetGroupsResponse or onGetGroupsError then stops the
 * spinner, feeds the adapter and sets what the empty view shows. A reload starts from a swipe,
 * from refreshData, from the first post after onCreateView, from an OK result of request codes 100
 * or 103, and from a non-null quit or delete response. Scrolling expands or collapses the
 * activity's toolbar through mScrollListener, which is detached and reset while the page is not
 * visible.
 */
package com.dordenor.teachrec.ui.group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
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

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqIDEntity;
import com.dordenor.teachrec.net.http.entity.res.GroupEntity;
import com.dordenor.teachrec.net.http.entity.res.ResGroupListEntity;
import com.dordenor.teachrec.net.http.request.DelGroupRequest;
import com.dordenor.teachrec.net.http.request.GetGroupsRequest;
import com.dordenor.teachrec.net.http.request.QuitGroupRequest;
import com.dordenor.teachrec.ui.BaseFragment;
import com.dordenor.teachrec.ui.LauncherActivity;
import com.dordenor.teachrec.ui.LoginActivity;
import com.dordenor.teachrec.ui.common.DividerItemDecoration;
import com.dordenor.teachrec.ui.common.MyRecyclerScroll;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * 我的课程列表
 */

public class GroupFragment extends BaseFragment implements GetGroupsRequest.GetGroupsCallback {
    /**
     * Set in onCreate by casting the host, so this fragment only works inside LauncherActivity.
     * That activity supplies toolbar expand and collapse, isLogin and the login request code.
     */
    private LauncherActivity mActivity;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager     mLinearLayoutManager;
    private MyRecyclerViewAdapter   mAdapter;
    private MyRecyclerScroll        mScrollListener;
    private TextView                mEmptyView;

    /**
     * Both values are in dp and are multiplied by display density to get the pixel offsets for
     * setProgressViewOffset.
     */
    private static final int CIRCLE_DIAMETER = 40;
    private static final int DEFAULT_CIRCLE_TARGET = 64;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The runtime class name, passed to every request as its tag.
     */
    private final String TAG = this.getClass().getName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateView, so mActivity is already set for the toolbar and tab
        // height lookups there.
        mActivity = (LauncherActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group, container, false);

        setHasOptionsMenu(true);

        // The toolbar and tabs lie over the list, so their summed height is used both as extra top
        // padding and to place the refresh spinner.
        int toolbarHeight = Utils.getToolbarHeight(mActivity);
        int tabHeight = Utils.getTabsHeight(mActivity);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scrolling one way expands the activity's toolbar and the other way collapses it; the
        // threshold logic lives in MyRecyclerScroll.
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

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary_color);

        //设置加载动画距离顶部多少距离显示(距离顶部距离 = top + 加载动画自身高度)
        int top = toolbarHeight + tabHeight - (int)(CIRCLE_DIAMETER * metrics.density);
        // Example at density 2 with a 112 px toolbar and 96 px tabs: top = 208 - 80 = 128, so the
        // spinner starts at 128 px and ends at 128 + 128 = 256 px. It therefore starts hidden
        // behind the bars and comes down below them.
        mSwipeRefreshLayout.setProgressViewOffset(false, top, top + (int)(DEFAULT_CIRCLE_TARGET * metrics.density));

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroups();
            }
        });

        mEmptyView = (TextView) rootView.findViewById(R.id.empty_view);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Row divider drawn from divider_primary, with the group_divider_padding_left and
        // activity_margin dimensions passed as its spacing.
        RecyclerView.ItemDecoration decor = new DividerItemDecoration(
                getResources().getDrawable(R.drawable.divider_primary),
                false,
                false,
                getResources().getDimensionPixelSize(R.dimen.group_divider_padding_left),
                0,
                getResources().getDimensionPixelSize(R.dimen.activity_margin),
                0);
        mRecyclerView.addItemDecoration(decor);

        mLinearLayoutManager = new LinearLayoutManager(mActivity);
        // The bar height is added to whatever top padding the layout already sets, so the first
        // row starts below the toolbar and tabs.
        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(),
                toolbarHeight + tabHeight + mRecyclerView.getPaddingTop(),
                mRecyclerView.getPaddingRight(),
                mRecyclerView.getPaddingBottom());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        //创建并设置Adapter
        mAdapter = new MyRecyclerViewAdapter(mActivity);

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setAdapter(mAdapter);

        // Attached here for the first showing; setUserVisibleHint removes and re-adds it later.
        mRecyclerView.addOnScrollListener(mScrollListener);

        // Run from the view's message queue, after the layout is attached, so the spinner is shown
        // and the first load starts once the view is in place.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);

                getGroups();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_group, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Checked each time the menu is prepared, so the new-group action shows only while the
        // activity reports a logged-in user.
        menu.findItem(R.id.action_new_group).setVisible(mActivity.isLogin());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_new_group:
                // Request code 100 is matched in onActivityResult so the list reloads after a
                // group is created.
                startActivityForResult(new Intent(mActivity, NewGroupActivity.class), 100);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only 100 (new group) and 103 (modify group) reload the list, and only on RESULT_OK; a
        // cancelled screen or any other code leaves the list as it is.
        switch (requestCode) {
            case 100:
            case 103:
                if (resultCode == Activity.RESULT_OK) {
                    getGroups();
                }
                break;
        }
    }

    @Override
    public void refreshData() {
        // The spinner is switched on here because no swipe gesture did it, unlike the swipe path.
        mSwipeRefreshLayout.setRefreshing(true);
        getGroups();
    }

    private void getGroups() {
        // Each call builds a new request object; the result comes back to onGetGroupsResponse or
        // onGetGroupsError.
        new GetGroupsRequest(this, TAG).httpPost();
    }

    @Override
    public void onGetGroupsResponse(ResGroupListEntity res) {
        // Stopped first so every response ends the refresh; a null res then leaves the rows and
        // the empty view as they were.
        mSwipeRefreshLayout.setRefreshing(false);

        if (res != null) {
            // setData turns a null list into an empty one, so the adapter is cleared before the
            // empty check below.
            mAdapter.setData(res.getList());
            if (res.getList() == null || res.getList().isEmpty()) {
                mEmptyView.setVisibility(View.VISIBLE);

                String hint = getString(R.string.tap_to_add_group);
                // The "$" character in the hint marks where the add-group icon goes; the ImageSpan
                // covers just that one character and draws the icon in its place, aligned to the
                // bottom.
                int startIndex = hint.indexOf("$");
                SpannableStringBuilder ssb = new SpannableStringBuilder(hint);
                ImageSpan is = new ImageSpan(mActivity, R.drawable.ic_add_group_dark, ImageSpan.ALIGN_BOTTOM);
                ssb.setSpan(is,
                        startIndex,
                        startIndex + 1,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                mEmptyView.setText(ssb);
            }
            else {
                // INVISIBLE rather than GONE, so the empty view keeps its layout space.
                mEmptyView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onGetGroupsError(int errCode, String msg) {
        // Code 2 gets a not-logged-in tip that embeds the login string. lastIndexOf puts the
        // clickable span on the last occurrence of that word, so if the tip held it twice only the
        // second would react to taps.
        if (errCode == 2) {
            String login = getString(R.string.login);
            String finalString = getString(R.string.not_login_tip, login);
            SpannableString spannableString = new SpannableString(finalString);
            int start = finalString.lastIndexOf(login);
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Started from the activity with REQ_LOGIN, so the login result arrives in the
                    // activity's onActivityResult. This fragment handles only 100 and 103.
                    mActivity.startActivityForResult(new Intent(mActivity, LoginActivity.class).putExtra("reLogin", true), LauncherActivity.REQ_LOGIN);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.primary_color_accent)); //设置文字颜色
                    ds.setUnderlineText(false); //设置无下划线
                }
            }, start, start + login.length(), 0);
            // A ClickableSpan receives taps only when the TextView uses LinkMovementMethod.
            mEmptyView.setMovementMethod(LinkMovementMethod.getInstance());
            mEmptyView.setText(spannableString);
        }
        else {
            mEmptyView.setText(R.string.connect_err);
        }

        // Both error paths clear the rows and show the message, so rows from an earlier load do
        // not stay visible under it.
        mAdapter.setData(null);
        mEmptyView.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // setUserVisibleHint can be called before onCreateView, when there is no view or listener
        // yet.
        if (mRecyclerView != null) {
            if (!isVisibleToUser) {
                // While the page is hidden, its list cannot move the shared toolbar. It jumps back
                // to the top and reset() is called, so the listener starts over when the page is
                // shown again.
                mRecyclerView.removeOnScrollListener(mScrollListener);
                mRecyclerView.scrollToPosition(0);
                mScrollListener.reset();
            }
            else {
                // onCreateView may have added it already: it is never added twice.
                mRecyclerView.removeOnScrollListener(mScrollListener);
                mRecyclerView.addOnScrollListener(mScrollListener);
            }
        }
    }

    /**
     * Inner class, so rows can start activities and call the fragment's dialog helpers directly.
     */
    public class MyRecyclerViewAdapter
            extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {
        private List<GroupEntity> mValues;
        private final TypedValue mTypedValue = new TypedValue();
        /**
         * Theme's selectableItemBackground, resolved once in the constructor and set as each new
         * row's background for touch feedback.
         */
        private int mBackground;

        public MyRecyclerViewAdapter(Context context) {
            mValues = new ArrayList<>();

            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
        }

        /**
         * 设置新的数据
         */
        public void setData(List<GroupEntity> list) {
            // A null list becomes an empty one, so getItemCount and getValueAt never work on null.
            if (list == null)
                list = new ArrayList<>();

            // Holds the passed list itself rather than a copy, so addData later appends into that
            // same list.
            mValues = list;
            notifyDataSetChanged();
        }

        /**
         * 添加更多数据至末尾
         */
        public void addData(List<GroupEntity> items) {
            if (items != null) {
                // The old count is where the inserted range starts: with 5 rows and 3 new items,
                // positions 5 to 7 are reported.
                int position = getItemCount();
                mValues.addAll(items);
                notifyItemRangeInserted(position, items.size());
            }
        }

        /**
         * 获取指定位置的值
         */
        public GroupEntity getValueAt(int position) {
            // position must be within 0 to getItemCount() - 1, or List.get throws.
            return mValues.get(position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_item_group, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // Listeners are replaced on every bind and capture this final entity, so a recycled
            // row never acts on the item it showed before.
            final GroupEntity entity = mValues.get(position);
            final Context context = viewHolder.itemView.getContext();

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, SubjectsActivity.class);
                    // SubjectsActivity reads the group id from the "groupId" extra.
                    intent.putExtra("groupId", entity.getGroupId());
                    startActivity(intent);
                }
            });

            viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The owner, whom GroupInfoActivity marks with the admin label, gets the
                    // full five-item menu. Any other role sees only group info and quit.
                    if (entity.getRole() == GroupEntity.ROLE_OWNER) {
                        // The array order sets the indexes the switch below relies on: 0 barcode,
                        // 1 info, 2 modify, 3 quit, 4 delete.
                        new AlertDialog.Builder(mActivity)
                                .setItems(new String[] {
                                                getString(R.string.group_barcode),
                                                getString(R.string.group_info),
                                                getString(R.string.modify_group),
                                                getString(R.string.quit_group),
                                                getString(R.string.delete_group)
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                long groupId = entity.getGroupId();
                                                switch (which) {
                                                    case 0: //群组二维码
                                                        showBarcode(entity);
                                                        break;
                                                    case 1: //群组成员信息
                                                        showGroupInfo(groupId);
                                                        break;
                                                    case 2: //修改群组
                                                        modGroup(groupId, entity);
                                                        break;
                                                    case 3: //退出群
                                                        quitGroup(groupId);
                                                        break;
                                                    case 4: //删除群
                                                        delGroup(groupId);
                                                        break;
                                                }
                                            }
                                        })
                                .setCancelable(true)
                                .show();
                    }
                    else {
                        // In this shorter menu, info is index 0 and quit is index 1, which differ
                        // from the owner menu. Keep each array in step with its switch.
                        new AlertDialog.Builder(mActivity)
                                .setItems(new String[] {
                                                getString(R.string.group_info),
                                                getString(R.string.quit_group),
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                long groupId = entity.getGroupId();
                                                switch (which) {
                                                    case 0: //群组成员信息
                                                        showGroupInfo(groupId);
                                                        break;
                                                    case 1: //退出群
                                                        quitGroup(groupId);
                                                        break;
                                                }
                                            }
                                        })
                                .setCancelable(true)
                                .show();
                    }

                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            });

            viewHolder.groupName.setText(entity.getName());
            // Glide shows ic_default_user while the image loads, then center-crops it and clips it
            // to a circle.
            Glide.with(context).load(entity.getGroupImg())
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_user)
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(viewHolder.groupImage);
            viewHolder.lastPostTime.setText(Utils.dayToNow(entity.getLastPostTime()));
            viewHolder.lastSubject.setText(entity.getLastSubject());
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * Refers to the same view as RecyclerView.ViewHolder's own itemView, which this field
             * hides.
             */
            public final View itemView;
            public TextView groupName;
            public TextView lastPostTime;
            public TextView lastSubject;
            public ImageView groupImage;

            public ViewHolder(View view) {
                super(view);

                itemView = view;
                // Child views are looked up once per inflated row, so onBindViewHolder only sets
                // their content.
                groupName = (TextView) view.findViewById(R.id.group_name);
                lastPostTime = (TextView) view.findViewById(R.id.last_post_time);
                lastSubject = (TextView) view.findViewById(R.id.last_subject);
                groupImage = (ImageView) view.findViewById(R.id.group_img);
            }
        }
    }

    private void quitGroup(final long groupId) {
        // Nothing is sent until the user confirms with the neutral OK button; Cancel has a null
        // listener and only dismisses the dialog.
        new AlertDialog.Builder(mActivity)
                .setMessage(getString(R.string.quit_group_confirm))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReqIDEntity reqIDEntity = new ReqIDEntity();
                        reqIDEntity.setId(groupId);
                        new QuitGroupRequest(new QuitGroupRequest.QuitGroupCallback() {
                            @Override
                            public void onQuitGroupResponse(ResultEntity res) {
                                // A null result leaves the list unchanged and shows no message; a
                                // non-null one reloads the list from the server.
                                if (res != null) {
                                    getGroups();
                                }
                            }
                        }, TAG).httpPost(reqIDEntity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void delGroup(final long groupId) {
        // Follows the same confirm-then-request flow as quitGroup, and only the owner menu leads
        // here.
        new AlertDialog.Builder(mActivity)
                .setMessage(getString(R.string.delete_group_confirm))
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ReqIDEntity reqEntity = new ReqIDEntity();
                        reqEntity.setId(groupId);
                        new DelGroupRequest(new DelGroupRequest.DelGroupCallback() {
                            @Override
                            public void onDelGroupResponse(ResultEntity res) {
                                if (res != null) {
                                    getGroups();
                                }
                            }
                        }, TAG).httpPost(reqEntity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showBarcode(GroupEntity entity) {
        Intent intent = new Intent(mActivity, GroupBarcodeActivity.class);
        // The QR text is the join-group prefix followed by the group's auth code;
        // GroupBarcodeActivity gets it with a title string.
        String content = Constants.BARCODE_PREFIX.PREFIX_JOIN_GROUP + entity.getAuthCode();
        intent.putExtra("content", content);
        intent.putExtra("title", getString(R.string.scan_barcode_join_group));
        startActivity(intent);
    }

    private void showGroupInfo(long groupId) {
        Intent intent = new Intent(mActivity, GroupInfoActivity.class);
        intent.putExtra("groupId", groupId);
        startActivity(intent);
    }

    private void modGroup(long groupId, GroupEntity entity) {
        String groupName = entity.getName();
        String groupImg = entity.getGroupImg();
        Intent intent = new Intent(mActivity, ModGroupActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        intent.putExtra("groupImgUrl", groupImg);
        // Request code 103 makes onActivityResult reload the list when the edit screen returns
        // RESULT_OK. The current name and image URL go along with the id.
        startActivityForResult(intent, 103);
    }
}
