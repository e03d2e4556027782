/*
 * Lets the user pick a group from a server-fetched list and hands the choice back to the caller.
 * GetGroupsRequest loads the groups into GroupAdapter, both on the first posted run and on every
 * swipe refresh. Tapping a row builds a result intent. That intent copies any extras this activity
 * was started with, adds the group's id, name and auth code, and is returned with RESULT_OK before
 * the activity finishes. GroupAdapter reuses list rows through a ViewHolder kept in each row's
 * tag.
 */
package com.dordenor.teachrec.ui.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Utils;
import com.dordenor.teachrec.net.http.entity.res.GroupEntity;
import com.dordenor.teachrec.net.http.entity.res.ResGroupListEntity;
import com.dordenor.teachrec.net.http.request.GetGroupsRequest;
import com.dordenor.teachrec.ui.BaseActivity;
import com.dordenor.teachrec.ui.MainApplication;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

public class SelectGroupActivity extends BaseActivity {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private GroupAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.primary_color);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getGroups();
            }
        });

        ListView listView = (ListView) findViewById(R.id.group_list);
        mAdapter = new GroupAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Reads the group from the adapter by position, since the adapter's item id is
                // only the position.
                GroupEntity item = (GroupEntity) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                if (getIntent().getExtras() != null) // carry over the extras passed in
                    intent.putExtras(getIntent().getExtras());
                // These keys are added after the copied extras, so they replace any incoming
                // extras with the same names.
                intent.putExtra("groupId", item.getGroupId());
                intent.putExtra("groupName", item.getName());
                intent.putExtra("authCode", item.getAuthCode());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Both the spinner and the first fetch run inside the posted Runnable, so loading starts
        // only after onCreate has returned and the view is attached.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                getGroups();
            }
        });
    }

    /**
     * Builds a request with an anonymous callback. A null response keeps the current rows. A
     * response whose list is null clears the rows, because setData turns null into an empty list.
     * The spinner stops in both the success and the error callback.
     */
    private void getGroups() {
        GetGroupsRequest getGroupsRequest = new GetGroupsRequest(new GetGroupsRequest.GetGroupsCallback() {
            @Override
            public void onGetGroupsResponse(ResGroupListEntity res) {
                mSwipeRefreshLayout.setRefreshing(false);
                if (res != null) {
                    mAdapter.setData(res.getList());
                }
            }

            @Override
            public void onGetGroupsError(int errCode, String msg) {
                mSwipeRefreshLayout.setRefreshing(false);
                Toast.makeText(MainApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
            }
        }, TAG);

        getGroupsRequest.httpPost();
    }

    /**
     * The Up arrow finishes without a result, so the caller sees a canceled pick and gets no group
     * extras.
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

    class GroupAdapter extends BaseAdapter {

        private List<GroupEntity> mList = new ArrayList<>();

        /**
         * A null argument becomes a new empty list. A non-null list is adopted as is, without
         * copying.
         */
        public void setData(List<GroupEntity> list) {
            mList = list == null ? new ArrayList<GroupEntity>() : list;
            this.notifyDataSetChanged();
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
            // Returns the position rather than the group id. The click handler therefore fetches
            // the group through getItem.
            return position;
        }

        /**
         * Reuses convertView when the list supplies one, reading back the ViewHolder stored in its
         * tag. Otherwise it inflates a new row and tags it. Every field is set again each time,
         * because a recycled row still holds the previous group's content.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            ViewHolder viewHolder;
            GroupEntity entity = (GroupEntity) getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_group, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.groupName = (TextView) convertView.findViewById(R.id.group_name);
                viewHolder.lastPostTime = (TextView) convertView.findViewById(R.id.last_post_time);
                viewHolder.lastSubject = (TextView) convertView.findViewById(R.id.last_subject);
                viewHolder.groupImage = (ImageView) convertView.findViewById(R.id.group_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.groupName.setText(entity.getName());
            viewHolder.lastPostTime.setText(Utils.dayToNow(entity.getLastPostTime()));
            viewHolder.lastSubject.setText(entity.getLastSubject());
            // Loads the group image into a circular crop, with the default user image as a
            // placeholder.
            Glide.with(context)
                    .load(entity.getGroupImg())
                    .centerCrop()
                    .placeholder(R.drawable.ic_default_user)
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(viewHolder.groupImage);

            return convertView;
        }

        /**
         * Holds a row's child views so they are looked up once, when the row is inflated.
         */
        class ViewHolder {

            public ImageView groupImage;
            public TextView groupName;
            public TextView lastPostTime;
            public TextView lastSubject;
        }
    }
}
