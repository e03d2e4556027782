/*
 * Shows the names of the files in SocketService's annotation folder and returns the tapped one's
 * path to the caller. The list is filled only in onSocketPrepare, once the service is bound.
 * mFiles holds the same files in the same order as the adapter rows, so a row position indexes
 * straight into it.
 */
package com.dordenor.teachrec.ui.classroom;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dordenor.teachrec.R;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the files in the class's annotation folder. A tap returns RESULT_OK with the file's
 * "path".
 */
public class AnnotationHistoryActivity extends BaseSocketActivity {

    private ListView mListView;
    /**
     * Null until the service binds, then an array in the same order as the list rows, empty when
     * there are no files.
     */
    private File[] mFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotation_history);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.label_browse);

        mListView = (ListView) findViewById(R.id.list);
        mListView.setEmptyView(findViewById(R.id.empty));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("path", mFiles[position].getPath());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onSocketPrepare(SocketService service) {
        super.onSocketPrepare(service);
        // No folder exists until the class has started.
        File dir = service.getAnnotationDir();
        mFiles = dir != null ? dir.listFiles() : null;
        // listFiles returns null when the path is not a readable folder, so an empty array is used
        // and the list shows its empty view.
        if (mFiles == null) {
            mFiles = new File[0];
        }
        // File compares by path, so within one folder the rows come out ordered by file name.
        Arrays.sort(mFiles);
        String[] names = new String[mFiles.length];
        for (int i = 0; i < mFiles.length; i++) {
            names[i] = mFiles[i].getName();
        }
        mListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
