/*
 * A ListView that browses external storage, starting at its root. The header row shows the current
 * directory, and clicking it goes up one level, but never above the root. Clicking a folder lists
 * that folder; clicking a file passes its path to the OnFileSelectListener. refreshListView
 * rebuilds the sorted FileEntity items for FileAdapter and stores the listed directory as the
 * header's tag, which is how a header click knows where it is.
 */
package com.dordenor.teachrec.ui.classroom;

import android.content.Context;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordenor.teachrec.R;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FileChooserView extends ListView {
    private Context mContext;
    /**
     * This is both the starting directory and the limit at which the up row stops doing anything.
     */
    private String mSDcardPath = Environment.getExternalStorageDirectory().getPath();
    private FileFilter mFileFilter;
    private FileAdapter mFileAdapter;
    private View mHeadView;
    private TextView mParentPath;
    private OnFileSelectListener mItemClickListener;

    public FileChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both constructors call init with a null listener, so a caller must attach one later
        // through setOnFileSelectListener.
        init(context, null);
    }

    public FileChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, null);
    }

    public void init(Context context, OnFileSelectListener listener) {
        mContext = context;
        mHeadView = LayoutInflater.from(mContext).inflate(R.layout.view_file_head,
                this, false);
        mParentPath = (TextView) mHeadView.findViewById(R.id.parent_path);
        mItemClickListener = listener;
        // Directories are always accepted; files are hidden only when their name ends in ".apk" or
        // ".zip", in any letter case.
        mFileFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                boolean accept = true;
                if (!file.isDirectory()) {
                    String name = file.getName().toLowerCase(Locale.getDefault());
                    accept = !(name.endsWith(".apk") || name.endsWith(".zip"));
                }
                return accept;
            }
        };
        mFileAdapter = new FileAdapter();
        // The header is added before setAdapter, so it takes click position 0 and the adapter's
        // items start at position 1.
        addHeaderView(mHeadView);
        setAdapter(mFileAdapter);
        refreshListView(new File(mSDcardPath));
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // 点击返回上级目录
                    File currentDir = (File) view.getTag();
                    // 如果已经到了sdcard根目录
                    if (currentDir.getPath().equals(mSDcardPath)) {
                        // 不进行操作
                    } else {
                        // The path is built from the header's stored directory; the root check
                        // above keeps it from going above the root.
                        File parentDir = new File(currentDir.getParent());
                        refreshListView(parentDir);
                    }
                } else {
                    // parent.getAdapter() is the list's header-wrapping adapter, so
                    // getItem(position) already allows for the header row.
                    File selectFile = new File(((FileEntity) parent.getAdapter().getItem(position)).getFilePath());
                    // A file goes to the listener; a directory, or any click when no listener is
                    // set, relists from that entry.
                    if (selectFile.isFile() && mItemClickListener != null) {
                        mItemClickListener.onFileSelected(selectFile.getPath());
                    } else {
                        refreshListView(selectFile);
                    }
                }
            }
        });
    }

    public void setOnFileSelectListener(OnFileSelectListener listener) {
        mItemClickListener = listener;
    }

    private void refreshListView(File parent) {
        // listFiles returns null for an unreadable directory, which yields an empty list while
        // still updating the header.
        File[] files = parent.listFiles(mFileFilter);
        List<FileEntity> listItems = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                FileEntity fileEntity = new FileEntity();
                fileEntity.setIsFile(!file.isDirectory());
                fileEntity.setFileName(file.getName());
                fileEntity.setFilePath(file.getPath());
                fileEntity.setSize(file.length());
                fileEntity.setLastModifyTime(file.lastModified());
                fileEntity.setIconRes(getFileIconRes(!file.isDirectory(),
                        file.getName().toLowerCase(Locale.getDefault())));
                listItems.add(fileEntity);
            }
        }
        // The sort uses FileEntity.compareTo: folders first, then by name.
        Collections.sort(listItems);
        mFileAdapter.setData(listItems);
        mFileAdapter.notifyDataSetChanged();
        // The header's tag holds the directory now on show; the up click reads it back.
        mHeadView.setTag(parent);
        mParentPath.setText(parent.getPath());
    }

    /**
     * The name arrives already lower-cased. ".ppt", ".pptx", ".pps" and ".ppsx" files get the
     * slide icon, other files a generic one, and directories a folder icon.
     */
    private int getFileIconRes(boolean isFile, String fileName) {
        int iconRes;
        if (isFile) {
            if (fileName.toLowerCase().endsWith(".ppt")
                    || fileName.toLowerCase().endsWith(".pptx")
                    || fileName.toLowerCase().endsWith(".pps")
                    || fileName.toLowerCase().endsWith(".ppsx")) {
                iconRes = R.drawable.ic_file_list_ppt;
            } else {
                iconRes = R.drawable.ic_file_list_other;
            }
        } else {
            iconRes = R.drawable.ic_folder;
        }
        return iconRes;
    }

    private class FileEntity implements Comparable<FileEntity> {
        private String fileName;
        private String filePath;
        private boolean isFile;
        private long lastModifyTime;
        private long size;
        private int iconRes;

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public boolean isFile() {
            return isFile;
        }

        public void setIsFile(boolean isFile) {
            this.isFile = isFile;
        }

        public long getLastModifyTime() {
            return lastModifyTime;
        }

        public void setLastModifyTime(long lastModifyTime) {
            this.lastModifyTime = lastModifyTime;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public int getIconRes() {
            return iconRes;
        }

        public void setIconRes(int iconRes) {
            this.iconRes = iconRes;
        }

        @Override
        public int compareTo(FileEntity another) {
            if (isFile && !another.isFile) {
                return 1;
            } else if (!isFile && another.isFile) {
                return -1;
            } else {
                return fileName.compareTo(another.getFileName());
            }
        }
    }

    public class FileAdapter extends BaseAdapter {
        private List<FileEntity> list = new ArrayList<>();
        /**
         * One formatter per adapter turns each entry's last-modified millis into its displayed
         * time.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        public void setData(List<FileEntity> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FileEntity entity = (FileEntity) getItem(position);
            ViewHolder viewHolder;
            // A recycled row reuses its ViewHolder from the tag, so only new rows pay for
            // inflating and findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_item_file, null);
                viewHolder = new ViewHolder();
                viewHolder.image = (ImageView) convertView.findViewById(R.id.file_icon);
                viewHolder.fileName = (TextView) convertView.findViewById(R.id.file_name);
                viewHolder.modTime = (TextView) convertView.findViewById(R.id.mod_time);
                viewHolder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.fileName.setText(entity.getFileName());
            viewHolder.modTime.setText(dateFormat.format(entity.getLastModifyTime()));
            // Directories show an empty size; files use the platform's readable size format, such
            // as "1.2 MB".
            viewHolder.fileSize.setText(entity.isFile() ? Formatter.formatFileSize(mContext, entity.getSize()) : "");
            viewHolder.image.setImageResource(entity.getIconRes());
            return convertView;
        }

        class ViewHolder {
            private ImageView image;
            private TextView fileName;
            private TextView modTime;
            private TextView fileSize;
        }
    }

    public interface OnFileSelectListener {
        void onFileSelected(String path);
    }
}
