/*
 * Lets the user rename an existing group by editing a single name field and posting it with the
 * group id through ModGroupRequest, with this activity as the request's callback. The done action
 * only sends the request; the screen stays open until onModGroupResponse gets a non-null result.
 * Home/up finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.dordenor.teachrec.ui.group;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.net.http.entity.req.ReqModGroupEntity;
import com.dordenor.teachrec.net.http.request.ModGroupRequest;
import com.dordenor.teachrec.ui.BaseActivity;

/**
 * Renames the group named by the "groupId" extra; the field starts with "groupName". RESULT_OK is
 * set only when the server took the change.
 */
public class ModGroupActivity extends BaseActivity implements ModGroupRequest.ModGroupCallback {

    private EditText mEditName;
    private long mGroupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(R.string.modify_group);
        }

        // A missing extra gives id 0, and that id is sent to the server as it stands; nothing here
        // rejects it.
        mGroupId = getIntent().getLongExtra("groupId", 0);
        mEditName = (EditText) findViewById(R.id.edit_group_name);
        // A missing "groupName" extra gives null, which EditText shows as an empty field.
        mEditName.setText(getIntent().getStringExtra("groupName"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_done, menu);
        // menu_common_done supplies the action_done item handled below.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_done:
                // The text is sent as typed, including an empty name; each tap posts a new
                // request, so repeated taps can send the change more than once.
                ReqModGroupEntity entity = new ReqModGroupEntity();
                entity.setGroupId(mGroupId);
                entity.setName(mEditName.getText().toString());
                new ModGroupRequest(this, TAG).httpPost(entity);
                break;
            default:
                isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    @Override
    public void onModGroupResponse(ResultEntity res) {
        // On a null result the screen stays open with the edited text, so the user can try again.
        if (res != null) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
