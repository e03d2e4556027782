/*
 * Creates a group from the name typed into the shared activity_edit_group layout and posts it
 * through NewGroupRequest, with this activity as the request's callback. Unlike ModGroupActivity
 * it reads no extras and starts with an empty field. The done action only sends the request;
 * onNewGroupResponse closes the screen once the server answers. Leaving through home/up finishes
 * without a result, so the caller sees RESULT_CANCELED.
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
import com.dordenor.teachrec.net.http.entity.req.ReqNewGroupEntity;
import com.dordenor.teachrec.net.http.request.NewGroupRequest;
import com.dordenor.teachrec.ui.BaseActivity;

/**
 * Creates a group with the name typed in. RESULT_OK is set only when the server took it.
 */
public class NewGroupActivity extends BaseActivity implements NewGroupRequest.NewGroupCallback {

    private EditText mEditName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setTitle(R.string.menu_new_group);
        }

        // The field starts empty; nothing is prefilled, unlike the rename screen.
        mEditName = (EditText) findViewById(R.id.edit_group_name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_common_done, menu);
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
                // No check for an empty name happens here, and every tap on done posts another
                // request.
                ReqNewGroupEntity entity = new ReqNewGroupEntity();
                entity.setName(mEditName.getText().toString());
                new NewGroupRequest(this, TAG).httpPost(entity);
                break;
            default:
                // Items other than home and done fall through to BaseActivity's handling.
                isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

    @Override
    public void onNewGroupResponse(ResultEntity res) {
        // A null result means the request failed; its message was already shown.
        if (res != null) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
