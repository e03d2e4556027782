/*
 * Shows one group's name, header image and member list, with an edit action. The group id comes
 * from the launching intent. Every onStart posts a GetGroupInfoRequest, and its callback fills the
 * collapsing toolbar title and image and rebuilds the member rows. The name and image URL from the
 * latest response are cached for the edit action, which passes them to ModGroupActivity. The
 * reload runs on each start, so edits show up when this screen returns to the front.
 */
package com.dordenor.teachrec.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.net.http.entity.req.ReqIDEntity;
import com.dordenor.teachrec.net.http.entity.res.ResGroupInfoEntity;
import com.dordenor.teachrec.net.http.entity.res.UserEntity;
import com.dordenor.teachrec.net.http.request.GetGroupInfoRequest;
import com.dordenor.teachrec.ui.BaseActivity;
import com.dordenor.teachrec.net.http.entity.res.GroupEntity;
import com.bumptech.glide.Glide;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * 群组信息
 */
public class GroupInfoActivity extends BaseActivity {
    private long mGroupId;

    private ActionBar                   mActionBar;
    private CollapsingToolbarLayout     mToolbarLayout;
    private LinearLayout                mMemberView;

    /**
     * Both stay null until the first response arrives, so an earlier edit tap passes nulls to
     * ModGroupActivity.
     */
    private String groupName;
    private String groupImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to 0 when the "groupId" extra is missing, and that 0 is then sent as the
        // request id.
        mGroupId = getIntent().getLongExtra("groupId", 0);

        setContentView(R.layout.activity_group_info);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        mToolbarLayout = ((CollapsingToolbarLayout) findViewById(R.id.toolbar_layout));
        mMemberView = (LinearLayout) findViewById(R.id.member_view);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Loaded in onStart rather than onCreate, so the data is fetched again each time the
        // activity becomes visible.
        ReqIDEntity reqIDEntity = new ReqIDEntity();
        reqIDEntity.setId(mGroupId);
        new GetGroupInfoRequest(new GetGroupInfoRequest.GetGroupInfoCallback() {
            @Override
            public void onGetGroupInfoResponse(ResGroupInfoEntity res) {
                // A null response leaves the screen as it was.
                if (res != null) {
                    groupName = res.getName();
                    groupImg = res.getGroupImg();
                    mToolbarLayout.setTitle(res.getName());
                    Glide.with(GroupInfoActivity.this).load(res.getGroupImg())
                            .centerCrop()
                            .into((ImageView) findViewById(R.id.group_img));

                    // Old rows are cleared first, because onStart can run many times and would
                    // otherwise add duplicate members.
                    mMemberView.removeAllViews();
                    for (UserEntity userEntity : res.getMembers()) {
                        // Inflated without a parent; addView below supplies wrap-content layout
                        // params instead.
                        View view = getLayoutInflater().inflate(R.layout.view_item_user, null);
                        ImageView headImg = (ImageView) view.findViewById(R.id.user_img);
                        Glide.with(GroupInfoActivity.this).load(userEntity.getHeadImg())
                                .centerCrop()
                                .placeholder(R.drawable.ic_default_user)
                                .bitmapTransform(new CropCircleTransformation(GroupInfoActivity.this))
                                .into(headImg);

                        TextView txtName = (TextView)view.findViewById(R.id.user_name);
                        View txtAdmin = view.findViewById(R.id.txt_admin);
                        // The owner gets the admin label; every other role hides it with GONE.
                        txtAdmin.setVisibility(userEntity.getRole() == GroupEntity.ROLE_OWNER ? View.VISIBLE : View.GONE);
                        txtName.setText(userEntity.getNickName());

                        mMemberView.addView(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    }
                }
            }
        }, TAG).httpPost(reqIDEntity);
    }

    /**
     * 创建选项菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_group_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 选项项被选择时的操作
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // up button
                finish();
                break;

            case R.id.edit:
                Intent intent = new Intent(this, ModGroupActivity.class);
                intent.putExtra("groupId", mGroupId);
                intent.putExtra("groupName", groupName);
                intent.putExtra("groupImgUrl", groupImg);
                // A plain startActivity with no result; changes appear because onStart reloads
                // this screen on return.
                startActivity(intent);
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
