/*
 * Edits the title of a stored video. onCreate pre-fills the text field from the "title" extra and
 * keeps the "id" extra. The Done action loads that video through DatabaseOper, sets the new title,
 * saves it, returns RESULT_OK and closes.
 */
package com.dordenor.teachrec.ui.video;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.data.DatabaseOper;
import com.dordenor.teachrec.data.Video;
import com.dordenor.teachrec.ui.BaseActivity;
import com.dordenor.teachrec.ui.MainApplication;

public class ModVideoTitleActivity extends BaseActivity {

    /**
     * Taken from the application singleton when the activity object is created, before onCreate
     * runs.
     */
    private DatabaseOper dataOper = MainApplication.getInstance().getDataOper();
    private EditText mEdit;
    private long     mId;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_mod_video_title);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mEdit = (EditText) findViewById(R.id.edit);
        if (getIntent() != null) {
            String title = getIntent().getStringExtra("title");
            mEdit.setText(title);
            // Falls back to 0 when the intent has no "id" extra; that 0 is still passed to
            // getVideo on Done.
            mId = getIntent().getLongExtra("id", 0);
        }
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
                // Up closes without saving and without calling setResult, so the caller gets the
                // default RESULT_CANCELED.
                finish();
                break;
            case R.id.action_done:
                // The stored record is reloaded by id so that only its title changes before
                // updateVideo writes it back.
                Video video = dataOper.getVideo(mId);
                video.setTitle(mEdit.getText().toString());
                dataOper.updateVideo(video);

                setResult(RESULT_OK);
                finish();
                break;
            default:
                isSelected = super.onOptionsItemSelected(item);
        }

        return isSelected;
    }

}
